/*
 * Builds two render pipelines that copy every state of the vanilla GUI text pipeline but use the
 * bedrock bitmap-font vertex and fragment shaders. Their vertex format adds UV1 and UV3 after the
 * original attributes. The pair differ only in location and the BITMAP_SMOOTH define. Both are
 * built and registered, together with the original pipeline, when the class initialises. Glyph
 * instances pick between them, and isSmoothed lets other code tell which one it holds.
 */
package com.viaversion.viafabricplus.bedrock.render.font;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;
import com.mojang.renderpearl.api.vertex.VertexFormatElement;
import com.viaversion.viafabricplus.bedrock.render.BedrockShaderPipelines;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class BedrockBitmapPipeline {
    static final RenderPipeline GUI = create(false);
    static final RenderPipeline GUI_SMOOTH = create(true);

    private BedrockBitmapPipeline() {
    }

    /**
     * Identity comparison: only the exact instance registered here counts as smoothed.
     */
    public static boolean isSmoothed(RenderPipeline pipeline) {
        return pipeline == GUI_SMOOTH;
    }

    private static RenderPipeline create(boolean smooth) {
        RenderPipeline original = RenderPipelines.GUI_TEXT;
        VertexFormat.Builder vertexFormat = VertexFormat.builder(0);
        // Only the first binding's elements are copied, in their original order, so the shader
        // inputs keep their positions and the two new attributes come last.
        for (VertexFormatElement element : original.getVertexFormatBindings().getFirst().getElements()) {
            vertexFormat.addAttribute(element.name(), element.format());
        }
        // UV1 holds two signed 16-bit integers (cell x and y) and UV3 two 32-bit floats (cell
        // width and height), matching what BedrockBitmapGlyph's vertex filter writes in setUv.
        vertexFormat.addAttribute("UV1", GpuFormat.RG16_SINT);
        vertexFormat.addAttribute("UV3", GpuFormat.RG32_FLOAT);
        ColorTargetState[] colorTargetStates = original.getColorTargetStates().toArray(ColorTargetState[]::new);
        RenderPipeline.Snippet snippet = new RenderPipeline.Snippet(
                original.getShaders(),
                Optional.of(original.getShaderDefines()),
                Optional.of(original.getBindGroupLayouts()),
                colorTargetStates,
                colorTargetStates.length,
                Optional.ofNullable(original.getDepthStencilState()),
                Optional.of(original.getPolygonMode()),
                Optional.of(original.isCull()),
                original.getVertexFormatBindings().toArray(VertexFormat[]::new),
                Optional.of(original.getPrimitiveTopology()),
                original.pushConstantSize()
        );
        // The snippet still carries the original bindings; withVertexBinding(0, …) replaces
        // binding 0 with the extended format built above.
        RenderPipeline.Builder builder = RenderPipeline.builder(snippet)
                .withLocation(Identifier.fromNamespaceAndPath(
                        "viafabricplus-bedrock",
                        "pipeline/bitmap_font" + (smooth ? "/smooth" : "/bitmap")
                ))
                .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_bitmap_font"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_bitmap_font"))
                .withVertexBinding(0, vertexFormat.build());
        if (smooth) {
            builder.withShaderDefine("BITMAP_SMOOTH");
        }
        return BedrockShaderPipelines.register(builder.build(), original);
    }
}
