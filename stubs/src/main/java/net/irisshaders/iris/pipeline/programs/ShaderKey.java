// Stand-in for the shader mod's program key (net.irisshaders.iris.pipeline.programs.ShaderKey).
package net.irisshaders.iris.pipeline.programs;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.pipeline.transform.Patch;
import net.irisshaders.iris.shaderpack.loading.ProgramId;

/**
 * Keys compare by identity, as the shader mod's enum constants do, since no equals or hashCode is
 * defined.
 */
public final class ShaderKey {
    public final Patch patch;
    private final String name;
    private final ProgramId program;
    private final AlphaTest alphaTest;
    private final VertexFormat vertexFormat;
    private final FogMode fogMode;
    private final int flags;

    /**
     * Flags: 1 intensity, 2 ignores the lightmap, 4 glint, 8 text.
     */
    public ShaderKey(final String name, final ProgramId program, final AlphaTest alphaTest, final VertexFormat vertexFormat,
                     final FogMode fogMode, final int flags, final Patch patch) {
        this.name = name;
        this.program = program;
        this.alphaTest = alphaTest;
        this.vertexFormat = vertexFormat;
        this.fogMode = fogMode;
        this.flags = flags;
        this.patch = patch;
    }

    public String getName() {
        return this.name;
    }

    public ProgramId getProgram() {
        return this.program;
    }

    public AlphaTest getAlphaTest() {
        return this.alphaTest;
    }

    public VertexFormat getVertexFormat() {
        return this.vertexFormat;
    }

    public FogMode getFogMode() {
        return this.fogMode;
    }

    public boolean isIntensity() {
        return (this.flags & 1) != 0;
    }

    public boolean shouldIgnoreLightmap() {
        return (this.flags & 2) != 0;
    }

    public boolean isGlint() {
        return (this.flags & 4) != 0;
    }

    public boolean isText() {
        return (this.flags & 8) != 0;
    }
}
