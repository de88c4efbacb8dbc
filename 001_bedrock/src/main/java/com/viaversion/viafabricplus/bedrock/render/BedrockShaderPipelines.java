/*
 * Keeps an identity-keyed registry from a pipeline to a shader pipeline and an optional alpha
 * reference. Lookups fall back to the pipeline itself and to NaN. Separately, a per-thread slot
 * marks which pipeline is being compiled, and nested `compiling` calls stack and unwind. Identity
 * keys mean an equal but distinct pipeline object never matches.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.function.Supplier;

/// Maps native Bedrock pipelines to their equivalent shader pipelines and alpha references.
public final class BedrockShaderPipelines {
    private static final Map<RenderPipeline, Material> MATERIALS = Collections.synchronizedMap(new IdentityHashMap<>());
    private static final ThreadLocal<RenderPipeline> COMPILING = new ThreadLocal<>();

    private BedrockShaderPipelines() {
    }

    public static RenderPipeline register(final RenderPipeline nativePipeline, final RenderPipeline shaderPipeline) {
        // NaN means no alpha reference. It is also what `alphaReference` returns for unregistered
        // pipelines, so the two cases cannot be told apart.
        return register(nativePipeline, shaderPipeline, Float.NaN);
    }

    public static RenderPipeline register(
            final RenderPipeline nativePipeline,
            final RenderPipeline shaderPipeline,
            final float alphaReference
    ) {
        // Re-registering replaces the earlier entry. Returning the native pipeline lets a call
        // wrap pipeline construction, as `createEmissionPipeline` does.
        MATERIALS.put(nativePipeline, new Material(shaderPipeline, alphaReference));
        return nativePipeline;
    }

    /// Runs the action with the given pipeline marked as compiling on this thread.
    public static <T> T compiling(final RenderPipeline pipeline, final Supplier<T> action) {
        final RenderPipeline previous = COMPILING.get();
        COMPILING.set(pipeline);
        try {
            return action.get();
        } finally {
            // Restoring the previous value lets nested `compiling` calls unwind correctly.
            if (previous == null) COMPILING.remove();
            else COMPILING.set(previous);
        }
    }

    public static RenderPipeline compiling() {
        return COMPILING.get();
    }

    public static RenderPipeline equivalent(final RenderPipeline pipeline) {
        final Material material = MATERIALS.get(pipeline);
        return material == null ? pipeline : material.pipeline();
    }

    public static float alphaReference(final RenderPipeline pipeline) {
        final Material material = MATERIALS.get(pipeline);
        return material == null ? Float.NaN : material.alphaReference();
    }

    private record Material(RenderPipeline pipeline, float alphaReference) {
    }
}
