/*
 * Builds four font-rendering pipelines when the class loads, one for each combination of the SDF
 * and linear-tint flags, and get picks among them. Each is derived from the vanilla GUI_TEXTURED
 * pipeline: create copies its shaders, defines, bind groups, depth state, polygon mode, culling,
 * topology and push-constant size, then sets its own location, the bundled OreUI font shaders, a
 * custom vertex format and premultiplied-alpha blending.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class OreUiPipeline {
    /**
     * The outer index is sdf and the inner is linear, matching get; for example get(true, false)
     * returns PIPELINES[1][0], which was built by create(true, false).
     */
    private static final RenderPipeline[][] PIPELINES = {
            {
                    create(false, false),
                    create(false, true),
            },
            {
                    create(true, false),
                    create(true, true),
            },
    };

    private OreUiPipeline() {
    }

    public static RenderPipeline get(boolean sdf, boolean linear) {
        return PIPELINES[sdf ? 1 : 0][linear ? 1 : 0];
    }

    private static RenderPipeline create(boolean sdf, boolean linear) {
        var guiTextured = RenderPipelines.GUI_TEXTURED;
        var vertexFormat = VertexFormat.builder(0)
                .addAttribute("Position", GpuFormat.RGB32_FLOAT)
                .addAttribute("UV0", GpuFormat.RG32_FLOAT)
                .addAttribute("UV1", GpuFormat.RG16_SINT)
                .addAttribute("UV3", GpuFormat.RG32_FLOAT)
                .addAttribute("LineWidth", GpuFormat.R32_FLOAT)
                .build();
        // Each color target of GUI_TEXTURED keeps its format and write mask but gets
        // premultiplied-alpha translucent blending, so the array length equals the base pipeline's
        // target count.
        var colorTargetStates = guiTextured.getColorTargetStates().stream()
                .map(target -> new ColorTargetState(
                        Optional.of(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA),
                        target.format(),
                        target.writeMask()
                ))
                .toArray(ColorTargetState[]::new);
        var snippet = new RenderPipeline.Snippet(
                guiTextured.getShaders(),
                Optional.of(guiTextured.getShaderDefines()),
                Optional.of(guiTextured.getBindGroupLayouts()),
                colorTargetStates,
                colorTargetStates.length,
                Optional.ofNullable(guiTextured.getDepthStencilState()),
                Optional.of(guiTextured.getPolygonMode()),
                Optional.of(guiTextured.isCull()),
                guiTextured.getVertexFormatBindings().toArray(VertexFormat[]::new),
                Optional.of(guiTextured.getPrimitiveTopology()),
                guiTextured.pushConstantSize()
        );
        // The location path encodes both flags, so each of the four pipelines gets a distinct
        // identifier; for example sdf false with linear true gives
        // pipeline/oreui_font/bitmap/linear.
        var builder = RenderPipeline.builder(snippet)
                .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock",
                        "pipeline/oreui_font/" + (sdf ? "sdf" : "bitmap") + (linear ? "/linear" : "/encoded")
                ))
                .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_oreui_font"))
                .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_oreui_font"))
                .withVertexBinding(0, vertexFormat);
        // Defines are added only for true flags, since all four pipelines share one shader source
        // and these defines are what tells the variants apart.
        if (sdf) builder.withShaderDefine("OREUI_SDF");
        if (linear) builder.withShaderDefine("OREUI_LINEAR_TINT");
        return builder.build();
    }
}
