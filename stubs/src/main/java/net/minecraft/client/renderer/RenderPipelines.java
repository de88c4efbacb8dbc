// Stand-in for the game's net.minecraft.client.renderer.RenderPipelines.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.GpuFormat;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.CompareOp;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The game's own pipelines and the snippets they are built from. */
public final class RenderPipelines {
    private static final VertexFormat GUI_TEXT_FORMAT = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("UV2", GpuFormat.RG16_SINT).build();
    private static final VertexFormat GUI_TEXTURED_FORMAT = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("Color", GpuFormat.RGBA8_UNORM).build();
    private static final VertexFormat ENTITY_FORMAT = VertexFormat.builder(0).addAttribute("Position", GpuFormat.RGB32_FLOAT)
        .addAttribute("Color", GpuFormat.RGBA8_UNORM).addAttribute("UV0", GpuFormat.RG32_FLOAT).addAttribute("UV1", GpuFormat.RG16_SINT)
        .addAttribute("UV2", GpuFormat.RG16_SINT).addAttribute("Normal", GpuFormat.RGB32_FLOAT).build();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET = RenderPipeline.builder()
        .withVertexShader(id("core/entity")).withFragmentShader(id("core/entity")).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withDepthStencilState(Optional.of(new DepthStencilState(CompareOp.GREATER_THAN_OR_EQUAL, true))).withVertexBinding(0, ENTITY_FORMAT).buildSnippet();
    public static final RenderPipeline.Snippet EYES_SNIPPET = RenderPipeline.builder(ENTITY_SNIPPET)
        .withFragmentShader(id("core/eyes")).withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE)).buildSnippet();
    public static final RenderPipeline ENTITY_SOLID = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(id("pipeline/entity_solid")).build();
    public static final RenderPipeline ENTITY_CUTOUT = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(id("pipeline/entity_cutout"))
        .withShaderDefine("ALPHA_CUTOUT").withCull(false).build();
    public static final RenderPipeline ENTITY_CUTOUT_CULL = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(id("pipeline/entity_cutout_cull"))
        .withShaderDefine("ALPHA_CUTOUT").build();
    /**
     * Built the same as ENTITY_CUTOUT here; the game gives this pipeline a depth bias, so its
     * faces draw in front of faces in the same plane.
     */
    public static final RenderPipeline ENTITY_CUTOUT_Z_OFFSET = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(id("pipeline/entity_cutout_z_offset"))
        .withShaderDefine("ALPHA_CUTOUT").withCull(false).build();
    public static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder(ENTITY_SNIPPET).withLocation(id("pipeline/entity_translucent"))
        .withShaderDefine("ALPHA_CUTOUT").withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withCull(false).build();
    public static final RenderPipeline EYES = RenderPipeline.builder(EYES_SNIPPET).withLocation(id("pipeline/eyes")).build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder().withLocation(id("pipeline/gui_textured"))
        .withVertexShader(id("core/position_tex_color")).withFragmentShader(id("core/position_tex_color")).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withVertexBinding(0, GUI_TEXTURED_FORMAT).build();
    public static final RenderPipeline GUI_TEXT = RenderPipeline.builder().withLocation(id("pipeline/gui_text"))
        .withVertexShader(id("core/rendertype_text")).withFragmentShader(id("core/rendertype_text")).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withVertexBinding(0, GUI_TEXT_FORMAT).build();
    public static final RenderPipeline END_SKY = RenderPipeline.builder().withLocation(id("pipeline/end_sky"))
        .withVertexShader(id("core/position_tex_color")).withFragmentShader(id("core/position_tex_color")).withBindGroupLayout(BindGroupLayouts.SAMPLER0)
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT)).withVertexBinding(0, GUI_TEXTURED_FORMAT).build();

    private RenderPipelines() {
    }

    private static Identifier id(final String path) {
        return Identifier.fromNamespaceAndPath("minecraft", path);
    }
}
