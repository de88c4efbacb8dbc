// Stand-in for the shader mod's shader-pack pipeline (net.irisshaders.iris.pipeline.IrisRenderingPipeline), the target of the compat mixins.
package net.irisshaders.iris.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlProgram;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderSupplier;
import net.irisshaders.iris.pipeline.transform.Patch;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;

public class IrisRenderingPipeline implements WorldRenderingPipeline {
    private final ProgramFallbackResolver resolver = new ProgramFallbackResolver();
    private final Set<GlProgram> loadedShaders = new HashSet<>();

    /**
     * Compiling needs a GL context, which the stand-in has not.
     */
    protected ShaderSupplier createShader(final String name, final ShaderKey key, final ProgramSource source, final ProgramId programId,
                                          final AlphaTest fallbackAlpha, final VertexFormat vertexFormat, final FogMode fogMode,
                                          final boolean isIntensity, final boolean isFullbright, final boolean isGlint, final boolean isText,
                                          final boolean isShadow, final Patch patch) throws IOException {
        // Every call fails here; the shader mod instead builds the program from the pack's patched
        // sources.
        throw new IOException("No shader compiler without a GL context");
    }
}
