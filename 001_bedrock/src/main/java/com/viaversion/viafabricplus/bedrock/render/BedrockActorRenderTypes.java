/*
 * Builds GPU render pipelines for Bedrock actor materials and caches them by a flag record, then
 * wraps them in RenderTypes that carry per-type extras through the IBedrockActorRenderType
 * accessor. A base set of pipelines is compiled when the class loads, and other keys are compiled
 * on first use through computeIfAbsent. The public create variants all funnel into one private
 * create. It checks the material's inputs, picks a pipeline, binds the samplers, registers
 * emissive types and records lazily built GUI and player-fade variants in weak maps. forGui and
 * forPlayer read those maps.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.common.base.Suppliers;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.pipeline.BindGroupLayout;
import com.mojang.renderpearl.api.pipeline.BlendFactor;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.mojang.renderpearl.api.pipeline.UniformType;
import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.GpuSampler;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions.Material;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.draberia.viabedrock.protocol.data.enums.Dimension;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;

public final class BedrockActorRenderTypes {

    /**
     * A ConcurrentHashMap, so the selector methods can add keys with computeIfAbsent after the
     * eager set is built.
     */
    private static final Map<PipelineKey, RenderPipeline> MATERIAL_PIPELINES = pipelines();
    /**
     * PIPELINES is copied once at class init, so it lists only the eagerly built pipelines and
     * never the ones added later on demand.
     */
    public static final List<RenderPipeline> PIPELINES = List.copyOf(MATERIAL_PIPELINES.values());
    /**
     * Weak keys let an entry disappear once its RenderType is no longer referenced elsewhere. The
     * memoized values build each variant at most once, on first lookup.
     */
    private static final Map<RenderType, Supplier<RenderType>> GUI_TYPES = new WeakHashMap<>();
	private static final Map<RenderType, Supplier<RenderType>> PLAYER_TYPES = new WeakHashMap<>();

    private BedrockActorRenderTypes() {
    }

    /**
     * Enumerates 7 flags (128 combinations) and keeps 50 of them: 5 valid unlit/gui/nether
     * triples, times 5 valid alphaTest/emissive/masked triples, times 2 cull values.
     */
    private static Map<PipelineKey, RenderPipeline> pipelines() {
        final var result = new ConcurrentHashMap<PipelineKey, RenderPipeline>();
        for (var alphaTest : new boolean[]{false, true}) {
            for (var cull : new boolean[]{false, true}) {
                for (var unlit : new boolean[]{false, true}) {
                    for (var emissive : new boolean[]{false, true}) {
                        for (var gui : new boolean[]{false, true}) {
                            for (var nether : new boolean[]{false, true}) {
                                for (var masked : new boolean[]{false, true}) {
                                    // Nether shading is built only for lit, non-GUI keys, matching
                                    // selectPipeline, which clears nether whenever lighting is
                                    // ignored. Masked keys are built only when alpha-tested and
                                    // not emissive.
                                    if ((unlit || gui) && nether) continue;
                                    if (masked && (!alphaTest || emissive)) continue;
                                    // Eager keys use the 12-argument constructor, so pattern is
                                    // false, and colorMask, glint and playerFade are off, with
                                    // default depth and alpha writes on.
                                    final var key = new PipelineKey(alphaTest, cull, unlit, emissive, nether, gui, masked, false, GlintLighting.NONE, BedrockActorDepth.DEFAULT, true, false);
                                    result.put(key, pipeline(key));
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Each key field feeds the location path, so distinct keys get distinct ids. For example,
     * alphaTest with every other flag at its default gives
     * "pipeline/actor_true_false_false_false_false", and alphaWrite false adds "_no_alpha" and
     * drops the top bit of the write mask (0xF to 0x7).
     */
    private static RenderPipeline pipeline(PipelineKey key) {
        final var builder = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET)
            .withLocation(Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock",
                "pipeline/actor_"
                    + key.alphaTest
                    + "_" + key.cull
                    + "_" + key.unlit
                    + "_" + key.emissive
                    + "_" + key.nether
                    + (key.gui ? "_gui" : "")
                    + (key.playerFade ? "_player_fade" : "")
                    + (key.pattern ? "_pattern" : "")
                    + (key.masked ? "_masked" : "")
                    + (key.colorMask ? "_tint" : "")
                    + (key.alphaWrite ? "" : "_no_alpha")
                    + (key.glint == GlintLighting.NONE ? "" : key.glint == GlintLighting.LIGHTMAP ? "_glint_lightmap" : "_glint")
                    + (key.depth.equals(BedrockActorDepth.DEFAULT) ? "" : "_depth_" + key.depth.suffix())
            ))
            .withVertexShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
            .withFragmentShader(Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "core/bedrock_actor"))
            .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
            .withColorTargetState(new ColorTargetState(ColorTargetState.DEFAULT.blendFunction(), ColorTargetState.DEFAULT.format(), key.alphaWrite ? 0xF : 0x7))
            .withCull(key.cull)
            .withDepthStencilState(key.depth.state());
        // GUI pipelines replace the color target set above with SRC_ALPHA / ONE_MINUS_SRC_ALPHA
        // for color and ONE / ONE_MINUS_SRC_ALPHA for alpha.
        if (key.gui) {
            builder.withShaderDefine("GUI_PORTRAIT")
                .withColorTargetState(new ColorTargetState(new BlendFunction(
                    BlendFactor.SRC_ALPHA,
                    BlendFactor.ONE_MINUS_SRC_ALPHA,
                    BlendFactor.ONE,
                    BlendFactor.ONE_MINUS_SRC_ALPHA
                )));
        }
        // Pattern, colorMask, masked and glint each add a shader define plus a bind group holding
        // the uniforms read under it. The sampler names must match those bound in textures() and
        // create.
        if (key.pattern) builder.withShaderDefine("PATTERN")
            .withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("BedrockPatternInfo", UniformType.UNIFORM_BUFFER)
                .withUniform("BedrockPatternTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                .build());
        if (key.colorMask) builder.withShaderDefine("COLOR_MASK")
            .withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("BedrockTintInfo", UniformType.UNIFORM_BUFFER)
                .build());
        if (key.masked) builder.withShaderDefine("MASKED_MULTITEXTURE")
            .withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("BedrockMaskTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                .build());
        if (key.glint != GlintLighting.NONE) builder.withShaderDefine("GLINT")
            .withBindGroupLayout(BindGroupLayout.builder()
                .withUniform("BedrockGlintInfo", UniformType.UNIFORM_BUFFER)
                .withUniform("BedrockGlintTexture", UniformType.COMBINED_IMAGE_SAMPLER)
                .build());
        // Lightmap glint keeps the GLINT define and layout from above and adds GLINT_LIGHTMAP on
        // top.
        if (key.glint == GlintLighting.LIGHTMAP) builder.withShaderDefine("GLINT_LIGHTMAP");
        if (key.playerFade) builder.withShaderDefine("PLAYER_NEAR_FADE");
        if (key.alphaTest) builder.withShaderDefine("ALPHA_TEST");
        if (key.unlit) builder.withShaderDefine("IGNORE_LIGHTING");
        if (key.nether) builder.withShaderDefine("NETHER_LIGHTING");
        if (key.emissive) builder.withShaderDefine("USE_EMISSIVE");
        // Picks the vanilla pipeline registered alongside this one. GUI is checked first, then
        // emissive, then lack of alpha test, then unlit, then cull. For example, a lit, non-GUI,
        // alpha-tested, culled, non-emissive key gets ENTITY_CUTOUT_CULL.
        final var shaderPipeline = key.gui
            ? key.alphaTest ? RenderPipelines.ENTITY_TRANSLUCENT : RenderPipelines.ENTITY_SOLID
            : key.emissive ?
            RenderPipelines.EYES :
            !key.alphaTest ?
                RenderPipelines.ENTITY_SOLID :
                key.unlit ?
                    RenderPipelines.ENTITY_CUTOUT_Z_OFFSET :
                    key.cull ? RenderPipelines.ENTITY_CUTOUT_CULL : RenderPipelines.ENTITY_CUTOUT;
        // Emissive reaches NaN only when it is also alpha-tested, because an emissive key without
        // alpha test takes the -1 branch first.
        return BedrockShaderPipelines.register(
            builder.build(),
            shaderPipeline,
            // Alpha reference: -1 for opaque, 0 for tinted cutout, 0.5 for cutout, NaN for emissive
            !key.alphaTest ? -1F : !key.emissive ? key.colorMask ? 0F : 0.5F : Float.NaN
        );
    }

    /**
     * With lighting ignored this returns full block and sky light packed as 15 << 20 | 15 << 4 =
     * 0xF000F0. Otherwise the packed light passes through unchanged.
     */
    public static int lightCoords(int light, boolean ignoreLighting) {
        return ignoreLighting ? 15 << 20 | 15 << 4 : light;
    }

    /**
     * With no connection, or one without a ChunkTracker, the client level decides, and with no
     * level loaded the result is false.
     */
    public static boolean usesNetherLighting() {
        // Prefer the dimension tracked by the Bedrock connection, falling back to the client level
        final var connection = ViaFabricPlus.api().userConnection();
        if (connection != null && connection.has(ChunkTracker.class)) {
            return connection.get(ChunkTracker.class).getDimension() == Dimension.NETHER;
        }
        final var level = Minecraft.getInstance().level;
        return level != null && level.dimension().equals(Level.NETHER);
    }

    /**
     * Plain variant with no glint, tint, pattern or player fade; a colorMask or pattern material
     * makes the inner create throw.
     */
    public static RenderType create(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv,
        boolean netherLighting
    ) {
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, null, GlintLighting.NONE, null);
    }

    /**
     * Same as the plain variant but supplies a tint, which colorMask materials require.
     */
    public static RenderType create(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv,
        boolean netherLighting,
        BedrockActorTint tint
    ) {
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, null, GlintLighting.NONE, tint);
    }

    /**
     * Explicit glint: glint must be non-null, UVs use the identity transform, and textures must
     * hold the glint texture at index 1.
     */
    public static RenderType createGlint(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorGlint glint,
        boolean netherLighting
    ) {
        return create(textures, material, ignoreLighting, multiplier, BedrockActorUvTransform.IDENTITY, netherLighting, Objects.requireNonNull(glint), GlintLighting.EXPLICIT, null);
    }

    /**
     * The glint is sampled from the non-null frame using the nether flag and the given UV scales,
     * and it uses lightmap glint lighting.
     */
    public static RenderType createFrameGlint(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorGlintFrames.Frame frame,
        float scaleU,
        float scaleV,
        boolean netherLighting
    ) {
        return create(textures, material, ignoreLighting, multiplier, BedrockActorUvTransform.IDENTITY, netherLighting,
            Objects.requireNonNull(frame).sample(netherLighting, scaleU, scaleV), GlintLighting.LIGHTMAP, null);
    }

    /**
     * Only pattern materials are accepted. A frame is needed only when the material also has
     * glint, and it is then sampled at scale 0.5 by 0.5 with lightmap lighting. Tint is null, so
     * pattern materials that also use colorMask are rejected downstream.
     */
    public static RenderType createPattern(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv,
        boolean netherLighting,
        BedrockActorPattern pattern,
        BedrockActorGlintFrames.Frame frame
    ) {
        if (!material.pattern()) throw new IllegalArgumentException("Expected a native pattern material");
        final BedrockActorGlint glint = material.glint() ? Objects.requireNonNull(frame)
            .sample(netherLighting, 0.5F, 0.5F) : null;
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, glint,
            glint == null ? GlintLighting.NONE : GlintLighting.LIGHTMAP, null, false, Objects.requireNonNull(pattern));
    }

    /**
     * Defaults playerFade to false.
     */
    private static RenderType create(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv,
        boolean netherLighting,
        BedrockActorGlint glint,
        GlintLighting lighting,
        BedrockActorTint tint
    ) {
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, glint, lighting, tint, false);
    }

    /**
     * Defaults pattern to null.
     */
    private static RenderType create(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv,
        boolean netherLighting,
        BedrockActorGlint glint,
        GlintLighting lighting,
        BedrockActorTint tint,
        boolean playerFade
    ) {
        return create(textures, material, ignoreLighting, multiplier, uv, netherLighting, glint, lighting, tint, playerFade, null);
    }

    /**
     * Central builder: the pattern argument must be present exactly when the material is a pattern
     * material. A glint material arriving without a glint reaches selectPipeline and is rejected
     * there.
     */
    private static RenderType create(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv,
        boolean netherLighting,
        BedrockActorGlint glint,
        GlintLighting lighting,
        BedrockActorTint tint,
        boolean playerFade,
        BedrockActorPattern pattern
    ) {
        if (material.pattern() != (pattern != null)) throw new IllegalArgumentException("Native pattern input is unavailable");
        if (material.colorMask() && tint == null) {
            throw new IllegalArgumentException("Native tint input is unavailable");
        }
        final var pipeline = glint == null
            ? selectPipeline(material, ignoreLighting, netherLighting, playerFade)
            : selectGlintPipeline(material, ignoreLighting, netherLighting, lighting, playerFade);
        final var setup = textures(RenderSetup.builder(pipeline), textures, material);
        if (glint != null) {
            // textures() only checks material.textureCount(), so the glint binding at index 1
            // needs its own size check. It uses a repeating sampler so glint UVs wrap.
            if (textures.size() < 2) throw new IllegalArgumentException("Missing native glint sampler binding");
            setup.withTexture("BedrockGlintTexture", textures.get(1), () -> repeatedSampler(textures.get(1)));
        }
        // Every actor type shares the name "bedrock_actor". Its extras are attached through the
        // accessor after creation, and the tint is kept only for colorMask materials.
        final var type = RenderType.create(
            "bedrock_actor",
            setup.useLightmap().useOverlay().createRenderSetup()
        );
        ((IBedrockActorRenderType) (Object) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) (Object) type).bedrock$uvTransform(uv);
        ((IBedrockActorRenderType) (Object) type).bedrock$glint(glint);
        ((IBedrockActorRenderType) (Object) type).bedrock$pattern(pattern);
        ((IBedrockActorRenderType) (Object) type).bedrock$tint(material.colorMask() ? tint : null);
        // Emissive materials are also registered with BedrockShaderEmission, keyed by this type
        // and using the first texture.
        if (material.emissive()) BedrockShaderEmission.register(type, textures.getFirst(), material, ignoreLighting, multiplier, uv, netherLighting, playerFade);
        // The lazy suppliers may run much later, so they capture a copy of the caller's texture
        // list rather than the list itself.
        final var bindings = List.copyOf(textures);
        // The GUI variant is built on the first forGui call and uses the same textures, material
        // and extras, but omits nether lighting and player fade.
        GUI_TYPES.put(type, Suppliers.memoize(() -> createGui(bindings, material, ignoreLighting, multiplier, uv, glint, tint, pattern)));
        // Only non-fade types get a player entry. The supplier's recursive call passes playerFade
        // true, so the fade type it builds registers a GUI entry but no further player entry.
        if (!playerFade) {
			PLAYER_TYPES.put(type, Suppliers.memoize(() -> create(bindings, material, ignoreLighting, multiplier, uv, netherLighting, glint, lighting, tint, true, pattern)));
        }
        return type;
    }

    /**
     * Types not made by create, and player-fade types, are returned unchanged.
     */
    public static RenderType forPlayer(RenderType type) {
        final var player = PLAYER_TYPES.get(type);
        return player == null ? type : player.get();
    }

    /**
     * Types not made by create, including GUI types themselves, are returned unchanged.
     */
    public static RenderType forGui(RenderType type) {
        final Supplier<RenderType> gui = GUI_TYPES.get(type);
        return gui == null ? type : gui.get();
    }

    /**
     * Passes no glint, tint or pattern, so pattern and colorMask materials throw, and glint
     * materials are rejected by selectGuiPipeline.
     */
    public static RenderType createGui(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv
    ) {
        return createGui(textures, material, ignoreLighting, multiplier, uv, null, null, null);
    }

    private static RenderType createGui(
        List<Identifier> textures,
        Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv,
        BedrockActorGlint glint,
        BedrockActorTint tint,
        BedrockActorPattern pattern
    ) {
        if (material.pattern() != (pattern != null)) throw new IllegalArgumentException("Native pattern input is unavailable");
        if (material.colorMask() && tint == null) {
            throw new IllegalArgumentException("Native tint input is unavailable");
        }
        final var pipeline = glint == null
            ? selectGuiPipeline(material, ignoreLighting)
            : MATERIAL_PIPELINES.computeIfAbsent(
                new PipelineKey(material.alphaTest(), material.cull(), ignoreLighting, false, false, true, false, false, GlintLighting.EXPLICIT, material.depth(), true, false, material.pattern()),
                BedrockActorRenderTypes::pipeline);
        final var setup = textures(RenderSetup.builder(pipeline), textures, material);
        if (glint != null) setup.withTexture("BedrockGlintTexture", textures.get(1),
            () -> repeatedSampler(textures.get(1)));
        // GUI types are not registered for emission and get no GUI or player entries of their own.
        final var type = RenderType.create(
            "bedrock_gui_actor",
            setup.useLightmap().useOverlay().createRenderSetup()
        );
        ((IBedrockActorRenderType) (Object) type).bedrock$glint(glint);
        ((IBedrockActorRenderType) (Object) type).bedrock$pattern(pattern);
        ((IBedrockActorRenderType) (Object) type).bedrock$tint(material.colorMask() ? tint : null);
        ((IBedrockActorRenderType) (Object) type).bedrock$lightColorMultiplier(multiplier);
        ((IBedrockActorRenderType) (Object) type).bedrock$uvTransform(uv);
        return type;
    }

    /**
     * The GUI key fixes nether off, gui on, alpha writes on and player fade off, while the other
     * material flags pass through.
     */
    static RenderPipeline selectGuiPipeline(Material material, boolean ignoreLighting) {
        if (material.glint()) {
            throw new IllegalArgumentException("Native glint requires caller-owned frame inputs");
        }
        return MATERIAL_PIPELINES.computeIfAbsent(
            new PipelineKey(material.alphaTest(), material.cull(), ignoreLighting, material.emissive(), false, true, material.masked(), material.colorMask(), GlintLighting.NONE, material.depth(), true, false, material.pattern()),
            BedrockActorRenderTypes::pipeline);
    }

    /**
     * Defaults playerFade to false.
     */
    static RenderPipeline selectPipeline(Material material, boolean ignoreLighting, boolean netherLighting) {
        return selectPipeline(material, ignoreLighting, netherLighting, false);
    }

    /**
     * Nether is kept only when lighting is not ignored. A lit, alpha-tested, culled material with
     * default depth, alpha writes and no mask, tint or pattern therefore matches an eager key, and
     * no new pipeline is compiled.
     */
    static RenderPipeline selectPipeline(
        Material material,
        boolean ignoreLighting,
        boolean netherLighting,
        boolean playerFade
    ) {
        if (material.glint()) {
            throw new IllegalArgumentException("Native glint requires caller-owned frame inputs");
        }
        return MATERIAL_PIPELINES.computeIfAbsent(
            new PipelineKey(material.alphaTest(), material.cull(), ignoreLighting, material.emissive(), netherLighting && !ignoreLighting, false, material.masked(), material.colorMask(), GlintLighting.NONE, material.depth(), material.alphaWrite(), playerFade, material.pattern()),
            BedrockActorRenderTypes::pipeline);
    }

    /**
     * Defaults playerFade to false.
     */
    static RenderPipeline selectGlintPipeline(
        Material material,
        boolean ignoreLighting,
        boolean netherLighting,
        GlintLighting lighting
    ) {
        return selectGlintPipeline(material, ignoreLighting, netherLighting, lighting, false);
    }

    /**
     * Glint needs an explicit or lightmap source and cannot combine with emissive, masked or
     * colorMask materials, so those flags are forced off in the key.
     */
    private static RenderPipeline selectGlintPipeline(
        Material material,
        boolean ignoreLighting,
        boolean netherLighting,
        GlintLighting lighting,
        boolean playerFade
    ) {
        if (lighting == GlintLighting.NONE) throw new IllegalArgumentException("Missing native glint lighting source");
        if (material.emissive() || material.masked() || material.colorMask()) {
            throw new IllegalArgumentException("Unsupported native glint material combination");
        }
        return MATERIAL_PIPELINES.computeIfAbsent(
            new PipelineKey(material.alphaTest(), material.cull(), ignoreLighting, false, netherLighting && !ignoreLighting, false, false, false, lighting, material.depth(), material.alphaWrite(), playerFade, material.pattern()),
            BedrockActorRenderTypes::pipeline);
    }

    /**
     * Keeps the texture's own min and mag filters but switches both axes to REPEAT. The lookup
     * runs inside the supplier handed to withTexture, not when the type is created.
     */
    private static GpuSampler repeatedSampler(Identifier texture) {
        final var original = Minecraft.getInstance().getTextureManager().getTexture(texture).getSampler();
        return RenderSystem.getSamplerCache().getSampler(
            AddressMode.REPEAT,
            AddressMode.REPEAT,
            original.getMinFilter(),
            original.getMagFilter(),
            original.getMaxLod().isEmpty()
        );
    }

    /**
     * Pattern takes precedence over masked and binds textures 0 and 2, leaving index 1 for a
     * glint. Masked binds 0 and 1, both clamped. Plain materials bind only Sampler0 with the
     * texture's own sampler.
     */
    private static RenderSetup.RenderSetupBuilder textures(
        RenderSetup.RenderSetupBuilder setup,
        List<Identifier> textures,
        Material material
    ) {
        if (textures.size() < material.textureCount()) {
            throw new IllegalArgumentException("Missing material sampler binding");
        }
        if (material.pattern()) {
            setup.withTexture("Sampler0", textures.getFirst(), () -> clampedSampler(textures.getFirst()));
            setup.withTexture("BedrockPatternTexture", textures.get(2), () -> clampedSampler(textures.get(2)));
        } else if (material.masked()) {
            setup.withTexture("Sampler0", textures.getFirst(), () -> clampedSampler(textures.getFirst()));
            setup.withTexture("BedrockMaskTexture", textures.get(1), () -> clampedSampler(textures.get(1)));
        } else {
            setup.withTexture("Sampler0", textures.getFirst());
        }
        return setup;
    }

    /**
     * Same derivation as repeatedSampler but with CLAMP_TO_EDGE, so pattern and mask lookups do
     * not wrap.
     */
    private static GpuSampler clampedSampler(Identifier texture) {
        final var original = Minecraft.getInstance().getTextureManager().getTexture(texture).getSampler();
        return RenderSystem.getSamplerCache().getSampler(
            AddressMode.CLAMP_TO_EDGE,
            AddressMode.CLAMP_TO_EDGE,
            original.getMinFilter(),
            original.getMagFilter(),
            original.getMaxLod().isEmpty()
        );
    }

    /**
     * EXPLICIT is used by createGlint and by GUI glint. LIGHTMAP is used by frame-sampled glint
     * and adds the GLINT_LIGHTMAP define.
     */
    enum GlintLighting {
        NONE,
        EXPLICIT,
        LIGHTMAP
    }

    /**
     * Record equality is the cache key, and every field changes either the compiled pipeline or
     * its location id.
     */
    private record PipelineKey(
        boolean alphaTest,
        boolean cull,
        boolean unlit,
        boolean emissive,
        boolean nether,
        boolean gui,
        boolean masked,
        boolean colorMask,
        GlintLighting glint,
        BedrockActorDepth depth,
        boolean alphaWrite,
        boolean playerFade,
        boolean pattern
    ) {

        /**
         * Used by the eager set; pattern defaults to false.
         */
        private PipelineKey(
            boolean alphaTest,
            boolean cull,
            boolean unlit,
            boolean emissive,
            boolean nether,
            boolean gui,
            boolean masked,
            boolean colorMask,
            GlintLighting glint,
            BedrockActorDepth depth,
            boolean alphaWrite,
            boolean playerFade
        ) {
            this(alphaTest, cull, unlit, emissive, nether, gui, masked, colorMask, glint, depth, alphaWrite, playerFade, false);
        }
    }
}
