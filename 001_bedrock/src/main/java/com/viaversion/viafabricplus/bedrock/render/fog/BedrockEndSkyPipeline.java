/*
 * Builds a render pipeline that copies the vanilla End sky pipeline's shaders' defines, bind group
 * layouts, color targets, depth-stencil state, polygon mode, culling, vertex formats, topology and
 * push constant size, then replaces its location and both shaders. The fog bind group layout is
 * added when the original lacks it. The pipeline is built once and passed with the original to
 * BedrockShaderPipelines.register, whose result is what callers see.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import java.util.Optional;

import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class BedrockEndSkyPipeline {
    /**
     * Initialized when the class first loads, so create runs once and every caller shares this
     * pipeline.
     */
    public static final RenderPipeline PIPELINE = create();

    private BedrockEndSkyPipeline() {
    }

    private static RenderPipeline create() {
        final RenderPipeline original = RenderPipelines.END_SKY;
        // One array supplies both the color target states and their count, so the two cannot
        // disagree.
        final var colors = original.getColorTargetStates().toArray(ColorTargetState[]::new);
        final var snippet = new RenderPipeline.Snippet(
            original.getShaders(),
            Optional.of(original.getShaderDefines()),
            Optional.of(original.getBindGroupLayouts()),
            colors,
            colors.length,
            Optional.ofNullable(original.getDepthStencilState()),
            Optional.of(original.getPolygonMode()),
            Optional.of(original.isCull()),
            original.getVertexFormatBindings().toArray(VertexFormat[]::new),
            Optional.of(original.getPrimitiveTopology()),
            original.pushConstantSize()
        );
        final var builder = RenderPipeline.builder(snippet)
            .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "pipeline/end_sky"))
            .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_end_sky"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_end_sky"));
        // Adding the layout only when missing avoids binding it twice, while the replacement
        // shaders still get the fog bind group when the vanilla End sky pipeline has none.
        if (!original.getBindGroupLayouts().contains(BindGroupLayouts.FOG)) {
            builder.withBindGroupLayout(BindGroupLayouts.FOG);
        }
        return BedrockShaderPipelines.register(builder.build(), original);
    }
}
