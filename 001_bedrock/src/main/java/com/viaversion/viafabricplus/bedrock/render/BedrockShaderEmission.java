/*
 * Splits a Bedrock actor render type into an ordinary body pass and an additive emission pass, but
 * only while Iris reports a shader pack in use. `register` records the material settings for each
 * render type. `passes` then looks those settings up, and through `textures` it turns the source
 * texture's pixels into a lit copy and an emission copy, caching the resulting pass pair per
 * texture and key. Emission pipelines are derived from the body pipelines and registered with
 * `BedrockShaderPipelines` against the eyes pipeline. `clear` releases every derived texture. The
 * texture caches are plain unsynchronized static maps.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.renderpearl.api.pipeline.BlendFunction;
import com.mojang.renderpearl.api.pipeline.ColorTargetState;
import com.mojang.renderpearl.api.pipeline.DepthStencilState;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockActorRenderType;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockDynamicTexture;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BindGroupLayouts;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

/// Builds the additive emissive pass drawn over the lit Bedrock textures while a shader pack is active.
public final class BedrockShaderEmission {
    /**
     * The emission pipelines must be created before `PIPELINES` copies them, and static
     * initializers run in textual order. Pipelines added later by `emissionPipeline` go into this
     * map but never into `PIPELINES`.
     */
    private static final Map<RenderPipeline, RenderPipeline> EMISSION_PIPELINES = emissionPipelines();
    /// The emissive blend pipelines built when the class is loaded.
    public static final List<RenderPipeline> PIPELINES = List.copyOf(EMISSION_PIPELINES.values());
    /**
     * The Iris lookup is resolved once, when the class loads, and then reused on every call to
     * `passes`.
     */
    private static final BooleanSupplier SHADERS = shaderState();

    /**
     * Weak keys let an entry disappear once its render type is no longer reachable elsewhere.
     */
    private static final Map<RenderType, EmissionKey> MATERIALS = new WeakHashMap<>();
    private static final Map<Identifier, Textures> TEXTURES = new HashMap<>();
    /**
     * Holds texture ids whose failure has already been logged, so each id is warned about once
     * until `clear` runs.
     */
    private static final Set<Identifier> FAILED = new HashSet<>();
    /**
     * Holds texture pairs replaced after a size change, so that `clear` can still release their
     * registrations.
     */
    private static final List<Textures> RETIRED = new ArrayList<>();
    /**
     * Counter that gives each new texture pair its own path, such as `shader_emission/0`, then
     * `/1`, and so on.
     */
    private static long nextTexture;

    private BedrockShaderEmission() {
    }

    private static Map<RenderPipeline, RenderPipeline> emissionPipelines() {
        final Map<RenderPipeline, RenderPipeline> result = new ConcurrentHashMap<>();
        for (final RenderPipeline body : BedrockActorRenderTypes.PIPELINES) {
            final Set<String> flags = body.getShaderDefines().flags();
            // Bodies carrying any of these defines get no pre-built emission pipeline;
            // `emissionPipeline` can still create one later on demand.
            if (flags.contains("USE_EMISSIVE") || flags.contains("GUI_PORTRAIT")
                    || flags.contains("MASKED_MULTITEXTURE")) continue;
            result.put(body, createEmissionPipeline(body));
        }
        return result;
    }

    static RenderPipeline emissionPipeline(final RenderPipeline body) {
        // Builds on first use for bodies that were not pre-built at load, such as a player-fade
        // variant of a body.
        return EMISSION_PIPELINES.computeIfAbsent(body, BedrockShaderEmission::createEmissionPipeline);
    }

    private static RenderPipeline createEmissionPipeline(final RenderPipeline body) {
        final DepthStencilState depth = body.getDepthStencilState();
        // The pipeline blends additively, keeps the body's culling and depth test, and turns depth
        // writes off. Without depth, the body and the overlay could not both draw on the same
        // surface. A body with no depth state gets none here either.
        final RenderPipeline.Builder builder = RenderPipeline.builder(RenderPipelines.ENTITY_SNIPPET,
                        RenderPipelines.EYES_SNIPPET)
                .withLocation(Identifier.fromNamespaceAndPath("viafabricplus-bedrock",
                        body.getLocation().getPath() + "_emission"))
                .withBindGroupLayout(BindGroupLayouts.SAMPLER1)
                .withCull(body.isCull())
                .withColorTargetState(new ColorTargetState(BlendFunction.ADDITIVE))
                .withDepthStencilState(depth == null ? Optional.empty()
                        : Optional.of(new DepthStencilState(depth.depthTest(), false)));
        // Carries the fade define over, so the overlay fades exactly as its body does.
        if (body.getShaderDefines().flags().contains("PLAYER_NEAR_FADE")) {
            builder.withShaderDefine("PLAYER_NEAR_FADE");
        }
        // Maps the new pipeline to `RenderPipelines.EYES` as its shader equivalent and returns the
        // new pipeline itself.
        return BedrockShaderPipelines.register(builder.build(), RenderPipelines.EYES);
    }

    /// Finds the body pipeline paired with one of the emission pipelines.
    public static RenderPipeline bodyPipeline(final RenderPipeline emission) {
        if (emission == null) return null;
        // Linear identity scan over the pairs; returns null for a null input or for a pipeline
        // that is not an emission pipeline.
        for (Map.Entry<RenderPipeline, RenderPipeline> entry : EMISSION_PIPELINES.entrySet()) {
            if (entry.getValue() == emission) return entry.getKey();
        }
        return null;
    }

    static void register(
            final RenderType type,
            final Identifier texture,
            final BedrockActorMaterialDefinitions.Material material,
            final boolean unlit,
            final float multiplier,
            final BedrockActorUvTransform uv,
            final boolean nether,
            final boolean playerFade
    ) {
        // A second registration for the same render type replaces the earlier key.
        MATERIALS.put(type, new EmissionKey(texture, material, unlit, multiplier, uv, nether, playerFade));
    }

    /// Returns the ordinary material pass plus the lighting-independent emitted-radiance overlay.
    public static List<Pass> passes(final RenderType type) {
        final EmissionKey material = MATERIALS.get(type);
        // Unregistered types, and every type when no shader pack is active, draw as one plain
        // non-emission pass.
        if (material == null || !SHADERS.getAsBoolean()) return List.of(new Pass(type, false));
        try {
            // Throws IOException when the source pixels cannot be read; the catch below handles
            // that.
            final Textures textures = textures(material.texture());
            // The cache lives on the `Textures` instance. A size change creates a new instance
            // with an empty cache, while a same-size refresh keeps it because the texture ids stay
            // the same. Keys compare all seven fields, including the float multiplier.
            return textures.passes.computeIfAbsent(material, key -> {
                // The body samples the lit copy and uses the material with its emission removed.
                final RenderType body = BedrockActorRenderTypes.create(List.of(textures.litId),
                        key.material().withoutEmission(), key.unlit(), key.multiplier(), key.uv(), key.nether());
                final RenderType lit = key.playerFade() ? BedrockActorRenderTypes.forPlayer(body) : body;
                // The emission pipeline is paired with the lit pipeline, so a player-fade body
                // gets a matching fade overlay. The emission copy is bound as `Sampler0`.
                final RenderType emission = RenderType.create("bedrock_emission", RenderSetup.builder(
                                emissionPipeline(lit.pipeline()))
                        .withTexture("Sampler0", textures.emissionId)
                        .useLightmap().useOverlay().createRenderSetup());
                ((IBedrockActorRenderType) (Object) emission).bedrock$uvTransform(key.uv());
                return List.of(new Pass(lit, false), new Pass(emission, true));
            });
        } catch (final IOException | RuntimeException invalid) {
            // `Set.add` returns false on repeats, which limits logging to one warning per texture.
            // The rebuild is still retried on every call and still falls back to the single plain
            // pass.
            if (FAILED.add(material.texture())) {
                ViaFabricPlusBedrock.impl().logger().warn(
                        "Could not retain the native emissive mask for {}", material.texture(), invalid);
            }
            return List.of(new Pass(type, false));
        }
    }

    private static Textures textures(final Identifier id) throws IOException {
        final Minecraft minecraft = Minecraft.getInstance();
        final TextureManager manager = minecraft.getTextureManager();
        final AbstractTexture source = manager.getTexture(id);
        // Dynamic textures report an upload counter. Every other texture counts as generation 0,
        // so it is rebuilt only when the texture manager returns a different instance.
        final long generation = source instanceof IBedrockDynamicTexture dynamic
                ? dynamic.bedrock$uploadGeneration() : 0L;
        Textures cached = TEXTURES.get(id);
        if (cached != null && cached.source == source && cached.generation == generation) return cached;

        NativeImage image = null;
        // Pixels of a `DynamicTexture` belong to that texture and must stay open. Images decoded
        // from resources belong to this method and are closed in `finally`.
        final boolean borrowed = source instanceof DynamicTexture;
        try {
            if (source instanceof DynamicTexture dynamicTexture) {
                image = dynamicTexture.getPixels();
            } else {
                try (InputStream input = minecraft.getResourceManager().getResourceOrThrow(id).open()) {
                    image = NativeImage.read(input);
                }
            }
            // A null image or an already closed image is reported as IOException, so it goes
            // through the same fallback as a read failure.
            if (image == null || image.isClosed()) {
                throw new IOException("Missing native texture pixels");
            }

            // A new pair is created only on first use or when the size changes. For example, a
            // 64×32 source that becomes 64×64 gets `shader_emission/<n>/lit` and `/emission` under
            // the next counter value. A same-size update rewrites the existing pair in place.
            if (cached == null
                    || cached.width != image.getWidth() || cached.height != image.getHeight()) {
                final String path = "shader_emission/" + nextTexture++;
                cached = new Textures(source, image.getWidth(), image.getHeight(),
                        Identifier.fromNamespaceAndPath(
                                "viafabricplus-bedrock", path + "/lit"),
                        Identifier.fromNamespaceAndPath(
                                "viafabricplus-bedrock", path + "/emission"));
                // The replaced pair keeps its texture-manager registration until `clear` moves
                // through `RETIRED`.
                if (TEXTURES.containsKey(id)) RETIRED.add(TEXTURES.get(id));
                TEXTURES.put(id, cached);
                manager.register(cached.litId, cached.lit);
                manager.register(cached.emissionId, cached.emission);
            }
            // Every source pixel feeds both copies through `BedrockEmissiveMask`, and `upload`
            // then pushes the rewritten pixels.
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    final int pixel = image.getPixel(x, y);
                    cached.lit.getPixels().setPixel(x, y, BedrockEmissiveMask.lit(pixel));
                    cached.emission.getPixels().setPixel(x, y, BedrockEmissiveMask.emission(pixel));
                }
            }
            cached.lit.upload();
            cached.emission.upload();
            // The stamp is written last. If anything fails earlier, the old stamp stays, so the
            // next call sees a mismatch and tries again.
            cached.source = source;
            cached.generation = generation;
            return cached;
        } finally {
            if (!borrowed && image != null) image.close();
        }
    }

    /// Releases renderer-owned emissive textures.
    public static void clear() {
        // Skips fetching the texture manager when nothing is held.
        if (!TEXTURES.isEmpty() || !RETIRED.isEmpty()) {
            final TextureManager manager = Minecraft.getInstance().getTextureManager();
            for (final Textures textures : TEXTURES.values()) textures.release(manager);
            for (final Textures textures : RETIRED) textures.release(manager);
        }
        // Dropping `TEXTURES` also drops every cached pass list. `MATERIALS` is kept, so
        // registrations outlive a clear, and `FAILED` is reset so that warnings can appear again.
        TEXTURES.clear();
        RETIRED.clear();
        FAILED.clear();
    }

    private static BooleanSupplier shaderState() {
        // Without Iris loaded, shader state always reads false.
        if (!FabricLoader.getInstance().isModLoaded("iris")) return () -> false;
        try {
            // Iris is reached by reflection, so the class still loads when Iris is absent. The
            // handle is bound to the instance fetched once here.
            final Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            final Object instance = api.getMethod("getInstance").invoke(null);
            final MethodHandle active = MethodHandles.publicLookup()
                    .unreflect(api.getMethod("isShaderPackInUse")).bindTo(instance);
            return () -> {
                try {
                    // `invokeExact` requires the bound handle's type to be exactly `()boolean`,
                    // which the cast to boolean supplies.
                    return (boolean) active.invokeExact();
                } catch (final Throwable failure) {
                    // Read failures are rethrown unchecked and reach whoever calls `SHADERS`.
                    throw new IllegalStateException("Could not read Iris shader state", failure);
                }
            };
        } catch (final ReflectiveOperationException invalid) {
            // A link failure is logged once, and shader state then stays false for the rest of the
            // session.
            ViaFabricPlusBedrock.impl().logger().warn("Could not link the installed Iris API", invalid);
            return () -> false;
        }
    }

    /**
     * Equality over all fields. Including the texture keeps the same material on two textures as
     * separate cache entries.
     */
    private record EmissionKey(
            Identifier texture,
            BedrockActorMaterialDefinitions.Material material,
            boolean unlit,
            float multiplier,
            BedrockActorUvTransform uv,
            boolean nether,
            boolean playerFade
    ) {
    }

    /**
     * A derived lit and emission pair sized to its source. `source` and `generation` form the
     * mutable stamp that `textures` compares before rebuilding.
     */
    private static final class Textures {
        private AbstractTexture source;
        private long generation;
        private final int width;
        private final int height;
        private final Identifier litId;
        private final Identifier emissionId;
        private final DynamicTexture lit;
        private final DynamicTexture emission;
        /**
         * An access-ordered map whose `removeEldestEntry` keeps at most 256 entries. When a 257th
         * distinct key arrives, the least recently used pass list is evicted.
         */
        private final Map<EmissionKey, List<Pass>> passes = new LinkedHashMap<>(16, 0.75F, true) {
            @Override
            protected boolean removeEldestEntry(final Map.Entry<EmissionKey, List<Pass>> eldest) {
                return size() > 256;
            }
        };

        private Textures(
                final AbstractTexture source,
                final int width,
                final int height,
                final Identifier litId,
                final Identifier emissionId
        ) {
            this.source = source;
            this.width = width;
            this.height = height;
            this.litId = litId;
            this.emissionId = emissionId;
            this.lit = new DynamicTexture("Bedrock lit surface", width, height, false);
            this.emission = new DynamicTexture("Bedrock emitted radiance", width, height, false);
        }

        private void release(final TextureManager manager) {
            // Unregisters both derived ids from the manager.
            manager.release(litId);
            manager.release(emissionId);
        }
    }

    /// One render pass derived from a native Bedrock material.
    public record Pass(RenderType type, boolean emission) {
    }
}
