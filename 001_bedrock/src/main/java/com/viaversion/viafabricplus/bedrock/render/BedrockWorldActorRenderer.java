/*
 * Renders entities with Bedrock-style animated geometry taken from the accepted resource packs.
 * Each frame, prepare decides whether this renderer handles an entity, and returns true when it
 * does. It resets every cache when the accepted pack storage or the level changes. It then builds
 * or reuses a per-entity Actor, samples an animation frame, uploads that frame's textures and
 * starts its sounds and particles. extractRenderState turns the sampled frame into cached models
 * and render types, and submit draws them under the actor's yaw, scale and script scale.
 * extractRenderState reads the Actor's frame directly, so it needs a prior prepare that returned
 * true for the same entity.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockCatAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleAttachment;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockWorldActorAppearance;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockCatAnimation;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.feline.Cat;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.joml.Matrix4f;

public final class BedrockWorldActorRenderer extends EntityRenderer<Entity, BedrockWorldActorRenderer.State> {
    /**
     * One Actor per entity; weak keys let an entry disappear once its entity is no longer
     * referenced elsewhere.
     */
    private final Map<Entity, Actor> actors = new WeakHashMap<>();
    /**
     * An empty Optional records that building the appearance failed, so that pack storage is not
     * retried until clear runs.
     */
    private final Map<ResourcePackStorage, Optional<BedrockWorldActorAppearance>> appearances = new HashMap<>();
    /**
     * Keyed by the set of visible bones as well, so each visibility combination of a geometry gets
     * its own baked model.
     */
    private final Map<ModelKey, Model<EntityRenderState>> models = new HashMap<>();
    /**
     * Maps a pack texture path to the dynamic texture registered for it; every value is released
     * from the texture manager in clear.
     */
    private final Map<TextureKey, Identifier> textures = new HashMap<>();
    private final Map<ResourcePackStorage, BedrockModelLocatorIndex> locators = new HashMap<>();
    /**
     * Models used only to locate sound and particle positions, kept apart from the baked draw
     * models.
     */
    private final Map<GeometryKey, BedrockAnimatedModel> effectModels = new HashMap<>();
    // Access-ordered cache that drops the least recently used render types
    private final Map<MaterialKey, RenderType> renderTypes = new LinkedHashMap<>(16, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<MaterialKey, RenderType> eldest) {
            return size() > 256;
        }
    };
    /**
     * Pack storage the caches were built for; prepare compares it by identity to detect a new
     * generation.
     */
    private ResourcePackStorage accepted;
    /**
     * Held only for an identity comparison with the entity's level.
     */
    private Object level;
    /**
     * The random segment gives each renderer instance its own texture id space; texture appends
     * textures.size(), so ids restart at 0 after clear has released the old textures.
     */
    private final String textureRoot = "world_actors/" + UUID.randomUUID() + "/";

    public BedrockWorldActorRenderer(final EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    /**
     * Releases the registered textures before dropping the maps, then nulls accepted and level so
     * the next prepare rebinds both.
     */
    public void clear() {
        textures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
        textures.clear();
        models.clear();
        renderTypes.clear();
        actors.clear();
        appearances.clear();
        locators.clear();
        effectModels.clear();
        accepted = null;
        level = null;
    }

    /**
     * Returns true when this renderer should draw the entity this frame; on false the caller is
     * left to use the original renderer.
     */
    public boolean prepare(final Entity entity, final EntityRenderer<Entity, ?> original) {
        final var accepted = BedrockActorResources.get();
        if (this.accepted != accepted || this.level != entity.level()) {
            clear();
            this.accepted = accepted;
            this.level = entity.level();
        }
        // Marks the actor inactive up front so that every early return below leaves it inactive,
        // which stops attached particles from following it.
        final var previous = actors.get(entity);
        if (previous != null) previous.active = false;

        final var snapshot = BedrockActorState.state(entity.getUUID());
        // Rejects the entity when there is no accepted pack storage, no native snapshot, or the
        // entity is dead, invisible or an Avatar.
        if (accepted == null || snapshot == null || !entity.isAlive() || entity.isInvisible() || entity instanceof Avatar)
            return false;
        if (entity instanceof final LivingEntity living) {
            // Living entities that ride, sleep or have any non-empty equipment slot are not
            // handled here.
            if (living.isPassenger() || living.isSleeping()) return false;
            for (final EquipmentSlot slot : EquipmentSlot.values()) {
                if (!living.getItemBySlot(slot).isEmpty()) return false;
            }
        } else if (!(entity instanceof final EndCrystal crystal) || crystal.getBeamTarget() != null) {
            return false;
        }

        final var resources = BedrockEntityResources.get(accepted, snapshot.identifier());
        if (resources == null) return false;
        final var packs = resources.packs();
        // Builds the appearance once per pack storage; an IOException or RuntimeException is
        // cached as empty.
        final var appearance = appearances.computeIfAbsent(packs, ignored -> {
            try {
                return Optional.of(new BedrockWorldActorAppearance(resources, snapshot.identifier()));
            } catch (final IOException | RuntimeException unsupported) {
                return Optional.empty();
            }
        }).orElse(null);
        if (appearance == null) return false;

        var actor = actors.get(entity);
        // A new pack storage identity or a new lifetime UUID starts a fresh Actor, which discards
        // its playback state.
        if (actor == null || actor.packs != packs || !actor.lifetime.equals(snapshot.lifetime())) {
            actor = new Actor(packs, snapshot.lifetime(), appearance.playback());
            actors.put(entity, actor);
        }
        // A failed actor is retried only after its snapshot changes, so a broken input does not
        // fail again on every frame.
        if (actor.failed && snapshot.equals(actor.inputs)) return false;
        final var changed = !snapshot.equals(actor.inputs);
        actor.failed = false;
        actor.inputs = snapshot;

        final float partial = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final float age = entity.tickCount + partial;
        // The same age with unchanged inputs, as when a frame is drawn twice, reuses the stored
        // frame; active becomes true only when a frame exists.
        if (actor.age == age && !changed) return actor.active = actor.frame != null;
        actor.age = age;
        final float yaw = entity instanceof final LivingEntity living
                ? Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot)
                : Mth.rotLerp(partial, entity.yRotO, entity.getYRot());
        final var camera = Minecraft.getInstance().gameRenderer.mainCamera().position().subtract(entity.getPosition(partial));
        // Age is in ticks and is divided by 20 to get seconds, e.g. tickCount 40 with partial 0.5
        // gives 40.5 ticks, or 2.025 s.
        final var input = new BedrockActorFrame(age / 20F, yaw, camera.x, camera.y, camera.z).input(snapshot);
        final var queries = actorQueries(entity, snapshot, partial, yaw, input.queries());
        try {
            actor.playback.commands(BedrockActorState.animations(entity.getUUID()));
            actor.playback.colors(snapshot.colors());
            // The shadow radius comes from the original renderer's own render state.
            actor.shadowRadius = original.createRenderState(entity, partial).shadowRadius;
            actor.frame = actor.playback.sample(age / 20F,
                    new BedrockActorAnimation.Frame(queries, actorVariables(entity, snapshot, partial)),
                    !Minecraft.getInstance().isPaused());
            actor.yaw = yaw;
            actor.scale = snapshot.scale();
            // A copy of the queries is kept for the later sampling done by attached particles.
            actor.queries = Map.copyOf(queries);
            if (actor.frame == null) {
                actor.failed = true;
                return false;
            }
            // Registers the draw textures now, because extractRenderState only looks them up by
            // key.
            for (final var draw : actor.frame.draws()) texture(packs, draw);
            actor.active = true;
            // Runs after active is set, because the attached-particle callbacks stop once active
            // is false.
            effects(entity, actor, entity.getPosition(partial));
            return true;
        } catch (final IOException | RuntimeException unsupported) {
            actor.failed = true;
            actor.frame = null;
            return false;
        }
    }

    /**
     * Starts from the frame input queries and lets the entity-derived values below overwrite any
     * entry with the same name.
     */
    static Map<String, Object> actorQueries(final Entity entity, final NativeActorMessage.Snapshot snapshot, final float partial,
                                            final float yaw, final Map<String, Object> input) {
        final Map<String, Object> queries = new HashMap<>(input);
        queries.putAll(BedrockActorQueries.equipmentAndVehicle(entity));
        queries.put("is_alive", true);
        queries.put("is_on_ground", entity.onGround());
        queries.put("is_in_water", entity.isInWater());
        queries.put("is_in_lava", entity.isInLava());
        // Converts the per-tick Y motion to blocks per second, e.g. 0.1 per tick gives 2.0.
        queries.put("vertical_speed", (float) entity.getDeltaMovement().y * 20F);
        queries.put("is_in_ui", false);
        queries.put("is_first_person", false);
        // The property query takes exactly one argument, matched against the snapshot properties
        // by its string form. Any other call throws, and prepare turns that into a failed actor.
        queries.put("property", (BedrockActorAnimation.Query) args -> {
            if (args.size() != 1 || !snapshot.properties().containsKey(String.valueOf(args.getFirst())))
                throw new IllegalArgumentException("Missing native entity property");
            return snapshot.properties().get(String.valueOf(args.getFirst()));
        });
        queries.put("position_delta", positionDeltaQuery(entity));
        if (entity instanceof final LivingEntity living) {
            queries.put("target_x_rotation", Mth.rotLerp(partial, entity.xRotO, entity.getXRot()));
            // Head yaw relative to body yaw, so a head turned 30 degrees past the body yields 30.
            queries.put("target_y_rotation", Mth.rotLerp(partial, living.yHeadRotO, living.yHeadRot) - yaw);
            queries.put("modified_distance_moved", living.walkAnimation.position(partial));
            queries.put("modified_move_speed", living.walkAnimation.speed(partial));
            queries.put("ground_speed", BedrockActorQueries.groundSpeed(entity.getDeltaMovement()));
            // These fixed answers match what prepare admits: sleeping entities and entities with
            // equipment never reach this point.
            queries.put("is_sleeping", false);
            queries.put("is_riding", entity.isPassenger());
            queries.put("is_using_item", false);
            queries.put("get_equipped_item_name", (BedrockActorAnimation.Query) args -> "");
            queries.put("is_item_name_any", (BedrockActorAnimation.Query) args -> false);
        } else if (entity instanceof final EndCrystal crystal) queries.put("show_bottom", crystal.showsBottom());
        return queries;
    }

    /**
     * Sounds and unattached particles play once at a resolved position. Attached particles receive
     * Vec3.ZERO and a supplier that re-resolves their attachment on each call, returning null once
     * it is stale.
     */
    private void effects(final Entity entity, final Actor actor, final Vec3 origin) {
        for (final var sound : actor.frame.sounds()) sound.play(effectPosition(actor, sound.locator(), origin));
        // A weak reference keeps the particle callback from holding the entity in memory.
        final var owner = new WeakReference<>(entity);
        // Captures the pack generation so the callback can detect that the packs were swapped.
        final var generation = accepted;
        for (final var particle : actor.frame.particles()) {
            final var locator = particle.locator();
            if (!particle.attached()) {
                particle.play(effectPosition(actor, locator, origin), null);
                continue;
            }
            particle.play(Vec3.ZERO, () -> {
                final var current = owner.get();
                // The attachment ends when the entity is gone or has changed level, the actor is
                // inactive or failed or was replaced, the packs changed, or the entity's lifetime
                // UUID differs.
                if (current == null || current.isRemoved() || current.level() != Minecraft.getInstance().level
                        || !actor.active || actor.failed || actor.frame == null
                        || BedrockActorResources.get() != generation || actors.get(current) != actor
                        || !actor.lifetime.equals(BedrockActorState.lifetime(current.getUUID()))) return null;
                return new BedrockParticleAttachment(current.position(), actor.yaw,
                        effectLocator(actor, locator, current.position()), current.getBoundingBox(),
                        BedrockActorQueries.sample(current, BedrockActorState.state(current.getUUID()), actor.queries));
            });
        }
    }

    /**
     * The matrix translation column (m30, m31, m32) is the locator's world position; without a
     * locator the effect plays at the entity origin.
     */
    private Vec3 effectPosition(final Actor actor, final String locator, final Vec3 origin) {
        final var matrix = effectLocator(actor, locator, origin);
        return matrix == null ? origin : new Vec3(matrix.m30(), matrix.m31(), matrix.m32());
    }

    /**
     * Returns null for a null or blank locator, or when no drawn geometry declares that locator.
     */
    private Matrix4f effectLocator(final Actor actor, final String locator, final Vec3 origin) {
        if (locator == null || locator.isBlank()) return null;
        final var index = locators.computeIfAbsent(actor.packs, packs -> new BedrockModelLocatorIndex(() -> {
            final List<BedrockModelLocatorIndex.Document> documents = new ArrayList<>();
            for (final var pack : packs.getPackStackBottomToTop()) {
                for (final var file : pack.content().getFilesDeep("models/", ".json")) {
                    documents.add(new BedrockModelLocatorIndex.Document(file, () -> pack.content().getJson(file)));
                }
            }
            return documents;
        }, (file, invalid) -> ViaFabricPlusBedrock.impl().logger().warn("Could not load actor locators from {}", file, invalid)));
        // The first draw whose geometry declares the locator decides the position, so draw order
        // matters.
        for (final var draw : actor.frame.draws()) {
            final var geometry = draw.surface().geometry();
            final var declaration = index.get(geometry, locator);
            if (declaration == null) continue;
            final var model = effectModels.computeIfAbsent(new GeometryKey(actor.packs, geometry),
                    ignored -> BedrockGeometry.actorModel(draw.geometry()));
            // The model is posed with the current frame before the locator is resolved, so the
            // locator follows the animation.
            model.pose(actor.frame.pose());
            return model.worldLocator(declaration, origin, actor.yaw, actor.scale, actor.frame.scale());
        }
        return null;
    }

    /**
     * Supplies animation variables for cats and shulkers; every other entity gets an empty map.
     */
    static Map<String, Float> actorVariables(final Entity entity, final NativeActorMessage.Snapshot snapshot, final float partial) {
        if (entity instanceof final Cat cat) {
            final var animation = ((IBedrockCatAnimation) cat).bedrock$catAnimation();
            // Without a snapshot no search runs, and the cat is treated as not lying on a player.
            if (snapshot == null) return animation.variables(null, partial, false);
            final var bounds = BedrockCatAnimation.playerSearchBounds(
                    new Position3f((float) cat.getX(), (float) cat.getY(), (float) cat.getZ()), snapshot, BedrockActorState.bounds(cat.getUUID()));
            // The cat lies on a player when any sleeping player is within the search bounds.
            final boolean lieOnPlayer = cat.level().getEntitiesOfClass(Player.class, new AABB(
                    bounds.minX(), bounds.minY(), bounds.minZ(), bounds.maxX(), bounds.maxY(), bounds.maxZ()))
                    .stream().anyMatch(LivingEntity::isSleeping);
            return animation.variables(snapshot, partial, lieOnPlayer);
        }
        if (entity instanceof final Shulker shulker) {
            return Map.of("shulker.peekamount", shulker.getClientPeekAmount(partial),
                    "shulker.facingdirection", (float) shulker.getAttachFace().get3DDataValue());
        }
        return Map.of();
    }

    /**
     * Deltas are captured when the query is built, as the current position minus the previous
     * tick's position. Argument 0, 1 or 2 selects x, y or z, so y 64.5 after 64.0 gives 0.5 for
     * index 1. A wrong argument count or any other index gives 0.
     */
    static BedrockActorAnimation.Query positionDeltaQuery(final Entity entity) {
        final double dx = entity.getX() - entity.xo, dy = entity.getY() - entity.yo, dz = entity.getZ() - entity.zo;
        return args -> args.size() != 1 ? 0D : switch (((Number) args.getFirst()).intValue()) {
            case 0 -> dx;
            case 1 -> dy;
            case 2 -> dz;
            default -> 0D;
        };
    }

    @Override
    public void extractRenderState(final Entity entity, final State state, final float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        final var actor = actors.get(entity);
        state.nativeShadowRadius = actor.shadowRadius;
        state.pose = actor.frame.pose();
        state.yaw = actor.yaw;
        state.scale = actor.scale;
        state.scriptScale = actor.frame.scale();
        // The hurt flag is set while hurtTime is positive.
        state.overlay = OverlayTexture.pack(0, entity instanceof final LivingEntity living && living.hurtTime > 0);
        final List<Draw> draws = new ArrayList<>();
        for (final var draw : actor.frame.draws()) {
            final var surface = draw.surface();
            final var bones = draw.bones().stream().filter(name -> {
                boolean visible = true;
                // Rules apply in order and the last matching rule decides; a bone that no rule
                // matches stays visible.
                for (final var rule : surface.visibility()) if (rule.matches(name)) visible = rule.visible();
                return visible;
            }).collect(Collectors.toSet());
            final var model = models.computeIfAbsent(new ModelKey(actor.packs, surface.geometry(), bones),
                    ignored -> BedrockGeometry.entityModel(draw.geometry(), bones));
            final var uv = surface.uv();
            // Binds only as many surface textures as the material uses, looked up from those
            // registered by texture.
            final var bindings = surface.textures().stream().limit(draw.material().textureCount())
                    .map(path -> textures.get(new TextureKey(actor.packs, path))).toList();
            final var material = new MaterialKey(bindings, draw.material(), surface.ignoreLighting(), surface.lightMultiplier(),
                    new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY()),
                    BedrockActorRenderTypes.usesNetherLighting(), draw.tint());
            // Equal material keys share one render type, so a render type is created only when a
            // key is not already cached.
            final var type = renderTypes.computeIfAbsent(material, key -> BedrockActorRenderTypes.create(
                    key.textures(), key.material(), key.ignoreLighting(), key.multiplier(), key.uv(), key.nether(), key.tint()));
            draws.add(new Draw(model, type, surface.ignoreLighting()));
        }
        state.draws = List.copyOf(draws);
    }

    /**
     * Registers one dynamic texture per pack and path key, pairing each image with the surface
     * texture path at the same index.
     */
    private void texture(final ResourcePackStorage packs, final BedrockWorldActorAppearance.Draw draw) {
        for (int slot = 0; slot < draw.images().size(); slot++) {
            final var key = new TextureKey(packs, draw.surface().textures().get(slot));
            if (textures.containsKey(key)) continue;
            final var image = draw.images().get(slot);
            final var pixels = new NativeImage(image.getWidth(), image.getHeight(), false);
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // For example, opaque 0xFF112233 becomes 0xFF332211.
                    final int argb = image.getRGB(x, y);
                    // ARGB to ABGR: swap the red and blue channels
                    pixels.setPixelABGR(x, y, (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF));
                }
            }
            final var id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", textureRoot + textures.size());
            Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
            textures.put(key, id);
        }
    }

    @Override
    protected float getShadowRadius(final State state) {
        return state.nativeShadowRadius;
    }

    @Override
    public void submit(final State state, final PoseStack poseStack, final SubmitNodeCollector nodeCollector, final CameraRenderState cameraRenderState) {
        // The push and pop sit in try/finally so the actor transform never leaks into later
        // entities if a submission throws; super.submit then runs outside that transform.
        poseStack.pushPose();
        try {
            BedrockEntityRenderer.applyActorTransform(poseStack, state.yaw, state.scale);
            // Script scale pivots about y = 1.5 rather than the feet. With scale 2 a point at 1.5
            // stays put and a point at 0 moves to -1.5.
            poseStack.translate(0, 1.5F, 0);
            poseStack.scale(state.scriptScale.x(), state.scriptScale.y(), state.scriptScale.z());
            poseStack.translate(0, -1.5F, 0);
            for (final var draw : state.draws) {
                nodeCollector.submitModel(draw.model(), state, poseStack, draw.type(),
                        BedrockActorRenderTypes.lightCoords(state.lightCoords, draw.ignoreLighting()),
                        state.overlay, state.outlineColor);
            }
        } finally {
            poseStack.popPose();
        }
        super.submit(state, poseStack, nodeCollector, cameraRenderState);
    }

    /**
     * Per-frame copy of the actor data made by extractRenderState. Visibility is UNSPECIFIED
     * because bone visibility is already baked into the models.
     */
    public static final class State extends EntityRenderState implements BedrockAnimatedEntityState {
        private Map<String, BedrockBoneAnimation.Transform> pose = Map.of();
        private float yaw;
        private float scale;
        private float nativeShadowRadius;
        private int overlay;
        private BedrockBoneAnimation.Vector scriptScale;
        private List<Draw> draws = List.of();

        @Override
        public Map<String, BedrockBoneAnimation.Transform> pose() {
            return pose;
        }

        @Override
        public BedrockActorAnimation.Visibility visibility() {
            return BedrockActorAnimation.Visibility.UNSPECIFIED;
        }
    }

    /**
     * Per-entity state carried between frames: playback, the last inputs, and the last sampled
     * frame with its transform.
     */
    private static final class Actor {
        private final ResourcePackStorage packs;
        private final UUID lifetime;
        private final BedrockWorldActorAppearance.Playback playback;
        /**
         * NaN never equals any age, so the first prepare for a new actor always samples.
         */
        private float age = Float.NaN;
        private float yaw;
        private float scale;
        private float shadowRadius;
        /**
         * Set when sampling failed for the current inputs; cleared whenever sampling is attempted
         * again.
         */
        private boolean failed;
        /**
         * True only while the last prepare chose this renderer; attached particles stop following
         * once it is false.
         */
        private boolean active;
        private NativeActorMessage.Snapshot inputs;
        private BedrockWorldActorAppearance.Frame frame;
        private Map<String, Object> queries = Map.of();

        private Actor(final ResourcePackStorage packs, final UUID lifetime, final BedrockWorldActorAppearance.Playback playback) {
            this.packs = packs;
            this.lifetime = lifetime;
            this.playback = playback;
        }
    }

    /**
     * Holds every input to BedrockActorRenderTypes.create, so record equality decides when a
     * render type can be shared.
     */
    private record MaterialKey(
            List<Identifier> textures,
            BedrockActorMaterialDefinitions.Material material,
            boolean ignoreLighting,
            float multiplier,
            BedrockActorUvTransform uv,
            boolean nether,
            BedrockActorTint tint
    ) {
    }

    /**
     * Pack storage, geometry name and visible bone set together identify one baked model.
     */
    private record ModelKey(ResourcePackStorage packs, String geometry, Set<String> bones) {
    }

    private record TextureKey(ResourcePackStorage packs, String path) {
    }

    private record GeometryKey(ResourcePackStorage packs, String geometry) {
    }

    /**
     * One model to submit with its render type, and whether scene lighting is bypassed.
     */
    private record Draw(
            Model<EntityRenderState> model,
            RenderType type,
            boolean ignoreLighting
    ) {
    }
}
