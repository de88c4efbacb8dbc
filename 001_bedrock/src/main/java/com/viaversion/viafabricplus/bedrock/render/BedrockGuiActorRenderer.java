/*
 * Draws a Bedrock GUI actor through the entity renderer pipeline. extract() turns one appearance
 * frame into a State: for each surface it splits the geometry into material groups and filters
 * their bones by visibility rules. It then reuses or builds a model for each geometry and visible
 * bone set, uploads textures once, and records model and render-type pairs. submit() applies the
 * state's matrix and sends each pair with the state's color and full light. The model and texture
 * caches belong to the appearance's resource generation: a different generation object releases
 * every registered texture and forgets all models.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockGuiActorAppearance;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Entity;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;

/// Entity-renderer-backed Bedrock avatar submitted for GUI drawing.
///
/// Each source material group becomes one model/render-type pair. The caller supplies the model transform and opacity.
public final class BedrockGuiActorRenderer extends EntityRenderer<Entity, BedrockGuiActorRenderer.State> {
    /**
     * Keyed by geometry name and visible bone set, so a visibility change builds a separate model;
     * after each extract only keys used by that frame remain.
     */
    private final Map<ModelKey, Model<EntityRenderState>> models = new HashMap<>();
    /**
     * Maps a source image path to its registered identifier; the texture manager keeps these until
     * clear() releases them.
     */
    private final Map<String, Identifier> textures = new HashMap<>();
    private Object generation;
    /**
     * A random prefix per renderer keeps the identifiers of separate renderers from colliding.
     */
    private final String textureRoot = "gui_actors/" + UUID.randomUUID() + "/";

    public BedrockGuiActorRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    public void clear() {
        textures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        textures.clear();
        models.clear();
        generation = null;
    }

    public State extract(
        final BedrockGuiActorAppearance appearance,
        final BedrockGuiActorAppearance.Frame frame,
        final Matrix4fc modelTransform,
        final float opacity
    ) throws IOException {
        if (!Float.isFinite(opacity) || opacity < 0 || opacity > 1) {
            throw new IllegalArgumentException("Invalid native portrait opacity");
        }
        // A reference comparison: a new generation object empties both caches before any lookup
        // can return stale entries.
        if (generation != appearance.resourceGeneration()) {
            clear();
            generation = appearance.resourceGeneration();
        }
        final State state = new State();
        state.pose = frame.pose();
        state.visibility = frame.visibility();
        // Applies the caller's matrix, then scales the frame about the pivot y = 1.5: with a y
        // scale of 2, y = 0 maps to -1.5 and y = 1.5 stays in place.
        state.modelTransform.set(modelTransform)
            .translate(0, 1.5F, 0)
            .scale(frame.scale().x(), frame.scale().y(), frame.scale().z())
            .translate(0, -1.5F, 0);
        // Opacity becomes the alpha over white, so 0.5 gives round(127.5) = 128, which is
        // 0x80FFFFFF.
        state.color = Math.round(opacity * 255) << 24 | 0xffffff;
        // The packed light value with block and sky light both at maximum.
        state.lightCoords = 15_728_880;
        final List<Draw> draws = new ArrayList<>();
        final Set<ModelKey> activeModels = new HashSet<>();
        for (final var surface : frame.draws().surfaces()) {
            final BedrockGeometryModel geometry = appearance.model(surface.geometry());
            for (final var entry : BedrockGeometry.partitionMaterials(geometry, Map.of(), surface.materials()).entrySet()) {
                final Set<String> bones = entry.getValue().stream()
                    .filter(name -> visible(surface.visibility(), name))
                    .collect(Collectors.toUnmodifiableSet());
                // The bone set is unmodifiable and compared by set equality, so the same visible
                // bones find the cached model.
                final ModelKey key = new ModelKey(surface.geometry(), bones);
                activeModels.add(key);
                final Model<EntityRenderState> model =
                    models.computeIfAbsent(key, ignored -> BedrockGeometry.entityModel(geometry, bones));
                final var material = appearance.materials().material(entry.getKey())
                    .orElseThrow(() -> new IOException("Unsupported native GUI actor material " + entry.getKey()));
                final var uv = surface.uv();
                // The surface must name at least as many textures as the material samples;
                // samplers bind in list order and extra paths are ignored.
                if (surface.textures().size() < material.textureCount()) {
                    throw new IOException("Missing native GUI actor sampler binding");
                }
                final List<Identifier> textures = new ArrayList<>();
                for (int samplerIndex = 0; samplerIndex < material.textureCount(); samplerIndex++) {
                    textures.add(texture(appearance, surface.textures().get(samplerIndex)));
                }
                final RenderType type = BedrockActorRenderTypes.createGui(
                    textures,
                    material,
                    surface.ignoreLighting(),
                    surface.lightMultiplier(),
                    new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY())
                );
                draws.add(new Draw(model, type));
            }
        }
        // Evicts models this frame did not use. For example, hiding one bone changes the key, and
        // the old model is dropped here.
        models.keySet().retainAll(activeModels);
        state.draws = List.copyOf(draws);
        // Links the state to the GUI context current on this thread, if there is one.
        BedrockGuiActorContext.extracted(state);
        return state;
    }

    private static boolean visible(final List<BedrockPlayerControllers.Visibility> rules, final String name) {
        // With no matching rule a bone is visible; when several rules match, the last one wins.
        boolean result = true;
        for (final var rule : rules) {
            if (rule.matches(name)) {
                result = rule.visible();
            }
        }
        return result;
    }

    private Identifier texture(final BedrockGuiActorAppearance appearance, final String path) throws IOException {
        final Identifier cached = textures.get(path);
        if (cached != null) {
            return cached;
        }
        final BufferedImage image = appearance.image(path);
        final NativeImage pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int argb = image.getRGB(x, y);
                // Swap the red and blue channels to convert ARGB to ABGR.
                pixels.setPixelABGR(x, y,
                    (argb & ~0xff00ff) | ((argb & 255) << 16) | ((argb >>> 16) & 255));
            }
        }
        final Identifier identifier = Identifier.fromNamespaceAndPath(
            "viafabricplus-bedrock",
            textureRoot + textures.size()
        );
        Minecraft.getInstance().getTextureManager().register(
            identifier,
            new DynamicTexture(identifier::toString, pixels)
        );
        // Cached only after registration, so a failing image load leaves no entry and is retried
        // on the next call.
        textures.put(path, identifier);
        return identifier;
    }

    @Override
    public void submit(
        final State state,
        final PoseStack pose,
        final SubmitNodeCollector nodes,
        final CameraRenderState camera
    ) {
        // Push and pop sit in try/finally so the caller's pose stack stays balanced even if a
        // submission throws.
        pose.pushPose();
        try {
            pose.mulPose(state.modelTransform);
            for (final Draw draw : state.draws) {
                nodes.submitModel(
                    draw.model(),
                    state,
                    pose,
                    draw.type(),
                    state.lightCoords,
                    OverlayTexture.NO_OVERLAY,
                    state.color,
                    null,
                    0
                );
            }
        } finally {
            pose.popPose();
        }
    }

    /**
     * Carries bone pose and visibility to animated rendering through BedrockAnimatedEntityState,
     * together with the draws and color set by extract().
     */
    public static final class State extends EntityRenderState implements BedrockAnimatedEntityState {
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();
        private BedrockActorAnimation.Visibility visibility = BedrockActorAnimation.Visibility.UNSPECIFIED;
        private final Matrix4f modelTransform = new Matrix4f();
        private List<Draw> draws = List.of();
        /**
         * -1 is opaque white, used until extract() sets a color.
         */
        private int color = -1;

        @Override
        public Map<String, BedrockBoneAnimation.Transform> pose() {
            return pose;
        }

        @Override
        public BedrockActorAnimation.Visibility visibility() {
            return visibility;
        }
    }

    private record ModelKey(String geometry, Set<String> bones) {
    }

    private record Draw(Model<EntityRenderState> model, RenderType type) {
    }
}
