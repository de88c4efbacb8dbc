/*
 * Builds and caches combined Iris programs that take the vertex, geometry and tessellation stages
 * of one shader key and the fragment stage of another. Requests are keyed by the pair of keys.
 * Built programs go into a cache map and the pipeline's loadedShaders set, while failures go into
 * an unsupported set so they are never retried. Each source is assembled through
 * IrisProgramSourceConstructor and compiled with the pipeline's own createShader.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisEmission;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.pipeline.programs.ShaderKey;
import net.irisshaders.iris.pipeline.programs.ShaderSupplier;
import net.irisshaders.iris.pipeline.transform.Patch;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.IrisRenderingPipeline", remap = false)
public abstract class MixinIrisEmissionPrograms implements BedrockIrisEmission {

    @Shadow
    @Final
    private ProgramFallbackResolver resolver;

    @Shadow
    @Final
    private Set<GlProgram> loadedShaders;

    /**
     * Built programs by key pair; this class never removes entries, so each pair compiles at most
     * once per pipeline instance.
     */
    @Unique
    private final Map<BedrockIrisEmission.Key, GlProgram> bedrock$emissionPrograms = new HashMap<>();

    /**
     * Pairs that failed to resolve or compile; it is checked before the cache so that a failure
     * costs only one attempt.
     */
    @Unique
    private final Set<BedrockIrisEmission.Key> bedrock$unsupportedEmission = new HashSet<>();

    @Shadow
    protected abstract ShaderSupplier createShader(
        String name,
        ShaderKey key,
        ProgramSource source,
        ProgramId programId,
        AlphaTest fallbackAlpha,
        VertexFormat vertexFormat,
        FogMode fogMode,
        boolean isIntensity,
        boolean isFullbright,
        boolean isGlint,
        boolean isText,
        boolean isShadow,
        Patch patch
    ) throws IOException;

    @Override
    public GlProgram bedrock$emissionProgram(final ShaderKey body, final ShaderKey eyeKey) {
        final var selection = new BedrockIrisEmission.Key(body, eyeKey);
        if (bedrock$unsupportedEmission.contains(selection)) {
            return null;
        }
        final GlProgram cached = bedrock$emissionPrograms.get(selection);
        if (cached != null) {
            return cached;
        }

        // Both keys must resolve through the pack's fallback resolver; if either has no source,
        // the pair is marked unsupported and null tells the caller to use its normal shader.
        final var vertex = resolver.resolveNullable(body.getProgram());
        final var eye = resolver.resolveNullable(eyeKey.getProgram());
        if (vertex == null || eye == null) {
            bedrock$unsupportedEmission.add(selection);
            return null;
        }

        try {
            // For example, a body key named A and an eye key named B give the program name
            // bedrock_emission_A_B.
            final String name = "bedrock_emission_" + body.getName() + "_" + eyeKey.getName();
            // The vertex-side stages come from the body source, and the fragment stage, directives
            // and parent come from the eye source; absent stages are passed as null.
            final var source = IrisProgramSourceConstructor.bedrock$create(
                name,
                vertex.getVertexSource().orElse(null),
                vertex.getGeometrySource().orElse(null),
                vertex.getTessControlSource().orElse(null),
                vertex.getTessEvalSource().orElse(null),
                eye.getFragmentSource().orElse(null),
                eye.getDirectives(),
                eye.getParent()
            );
            // The program is compiled under the eye key, its program id and its alpha test. The
            // vertex format, fog mode, intensity, lightmap, glint, text and patch settings follow
            // the body key, and the shadow flag is passed as false.
            final var program = createShader(
                name,
                eyeKey,
                source,
                eyeKey.getProgram(),
                eyeKey.getAlphaTest(),
                body.getVertexFormat(),
                body.getFogMode(),
                body.isIntensity(),
                body.shouldIgnoreLightmap(),
                body.isGlint(),
                body.isText(),
                false,
                body.patch
            ).shader().get();
            // Registers the program with the pipeline's other loaded shaders, then caches it so
            // later calls with the same pair return it directly.
            loadedShaders.add(program);
            bedrock$emissionPrograms.put(selection, program);
            return program;
        } catch (IOException | RuntimeException incompatible) {
            bedrock$unsupportedEmission.add(selection);
            ViaFabricPlusBedrock.impl().logger().warn("Could not pair native emission with shader body {}", body, incompatible);
            return null;
        }
    }
}
