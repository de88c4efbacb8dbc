/*
 * Builds and caches glint variants of Iris programs, keyed by shader key and glint lighting. Each
 * of the five stages of the key's resolved source is passed through BedrockIrisGlint.specialize
 * for that lighting. The source is rebuilt with IrisProgramSourceConstructor and compiled by the
 * pipeline's createShader with the glint flag set. Built programs are cached and added to
 * loadedShaders, while failures go into a set that makes later requests return null without
 * retrying.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.backend.opengl.GlProgram;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisGlint;
import com.viaversion.viafabricplus.bedrock.render.compat.iris.BedrockIrisGlintPrograms;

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
public abstract class MixinIrisGlintPrograms implements BedrockIrisGlintPrograms {

    @Shadow
    @Final
    private ProgramFallbackResolver resolver;

    @Shadow
    @Final
    private Set<GlProgram> loadedShaders;

    /**
     * Compiled glint programs by key and lighting; it is consulted only after the unsupported set
     * misses.
     */
    @Unique
    private final Map<BedrockIrisGlintPrograms.Key, GlProgram> bedrock$glintPrograms = new HashMap<>();

    /**
     * Selections that could not be resolved or compiled; a hit here returns null before any other
     * work.
     */
    @Unique
    private final Set<BedrockIrisGlintPrograms.Key> bedrock$unsupportedGlint = new HashSet<>();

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
    public GlProgram bedrock$glintProgram(final ShaderKey body, final BedrockIrisGlint.Lighting lighting) {
        final var selection = new BedrockIrisGlintPrograms.Key(body, lighting);
        if (bedrock$unsupportedGlint.contains(selection)) {
            return null;
        }
        final var cached = bedrock$glintPrograms.get(selection);
        if (cached != null) {
            return cached;
        }

        // The key's program must resolve through the pack's fallback resolver; with no source, the
        // selection is marked unsupported.
        final var original = resolver.resolveNullable(body.getProgram());
        if (original == null) {
            bedrock$unsupportedGlint.add(selection);
            return null;
        }

        try {
            // The name joins the key name and the lighting's string form, for example
            // bedrock_glint_X_L for key X and lighting L.
            final String name = "bedrock_glint_" + body.getName() + '_' + lighting;
            // Every stage goes through specialize, with absent stages handed over as null, while
            // the directives and parent are kept from the original source.
            final var source = IrisProgramSourceConstructor.bedrock$create(
                name,
                BedrockIrisGlint.specialize(original.getVertexSource().orElse(null), lighting),
                BedrockIrisGlint.specialize(original.getGeometrySource().orElse(null), lighting),
                BedrockIrisGlint.specialize(original.getTessControlSource().orElse(null), lighting),
                BedrockIrisGlint.specialize(original.getTessEvalSource().orElse(null), lighting),
                BedrockIrisGlint.specialize(original.getFragmentSource().orElse(null), lighting),
                original.getDirectives(),
                original.getParent()
            );
            // All settings come from the body key except two: the glint flag is passed as true and
            // the shadow flag as false.
            final var program = createShader(
                name, body, source, body.getProgram(), body.getAlphaTest(), body.getVertexFormat(), body.getFogMode(),
                body.isIntensity(), body.shouldIgnoreLightmap(), true, body.isText(), false, body.patch
            ).shader().get();
            // Registers the program with the pipeline's loaded shaders and caches it, so the next
            // request for this key and lighting skips compilation.
            loadedShaders.add(program);
            bedrock$glintPrograms.put(selection, program);
            return program;
        } catch (IOException | RuntimeException incompatible) {
            bedrock$unsupportedGlint.add(selection);
            ViaFabricPlusBedrock.impl().logger().warn("Could not integrate native glint with shader body {}", body, incompatible);
            return null;
        }
    }
}
