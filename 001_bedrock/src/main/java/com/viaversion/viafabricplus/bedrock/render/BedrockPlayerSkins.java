/*
 * Turns Bedrock skin data from the server into Java textures, models and renderers for players,
 * and drives their Bedrock-style animation in third person, first person, GUI and preview views.
 * Network skin fragments are assembled and checked, then installed through the client's task queue
 * into an Appearance keyed by player UUID. A reverse index from the body texture id lets render
 * code that holds only a PlayerSkin find that Appearance. Renderer, pose and costume methods
 * combine the Appearance with player resources from server packs: they evaluate render controllers
 * into costume draws and sample actor animations, emotes, sounds and particles. submitFirstPerson
 * publishes a per-frame first-person snapshot, which the other first-person methods read while it
 * runs, and clear and rendererContext reset the shared caches when the session or the renderer
 * resources change.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.PoseStack;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorQueries;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockBoneAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicAssets;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockClassicOptions;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEntityResources;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockParticleAttachment;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerAnimations;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockPlayerControllers;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockVanillaSkins;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.ClientAsset;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.NativeSkinAssembler;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.definition.EntityDefinitions;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Every entry point is static and shares the maps and fields below; the private constructor
 * prevents instances.
 */
public final class BedrockPlayerSkins {

    private static final Logger LOGGER = LogManager.getLogger("ViaFabricPlus Bedrock");
    /**
     * Upper bound in pixels for each side of any image that becomes a texture; supportedImage also
     * rejects zero-sized images, so a valid side runs from 1 to 1024.
     */
    private static final int MAX_TEXTURE_DIMENSION = 1024;
    /**
     * Largest number of entries a persona geometry's minecraft:geometry array may hold before
     * personaGeometry rejects the skin.
     */
    private static final int MAX_PERSONA_MODELS = 64;
    /**
     * One installed appearance per player UUID, including the random UUIDs used by previews;
     * install removes and releases any earlier entry for the same UUID.
     */
    private static final Map<UUID, Appearance> APPEARANCES = new HashMap<>();
    /**
     * Reverse index from each appearance's body texture id to its UUID. install, Preview.close and
     * clear keep it in step with APPEARANCES.
     */
    private static final Map<Identifier, UUID> PLAYER_BY_TEXTURE = new HashMap<>();
    /**
     * Collects skin fragments until a whole SkinData is ready. It belongs to skinConnection and is
     * emptied when the connection changes or a fragment fails.
     */
    private static final NativeSkinAssembler SKIN_ASSEMBLER = new NativeSkinAssembler();
    /**
     * Connection whose fragments SKIN_ASSEMBLER currently holds; compared by identity in accept.
     */
    private static Connection skinConnection;
    /**
     * Wrapped renderer context set by rendererContext; renderer(UUID) returns null until it
     * exists.
     */
    private static volatile EntityRendererProvider.Context rendererContext;
    /**
     * Raised by each rendererContext call; an appearance whose stored epoch differs rebuilds its
     * cached renderer on the next request.
     */
    private static volatile long rendererEpoch;
    /**
     * Snapshot for the first-person submission in progress. It is non-null only while
     * submitFirstPerson runs its Runnable and a native appearance applies.
     */
    private static FirstPersonFrame firstPersonFrame;
    /**
     * Pack storage that cachedServerResources was computed for. serverResources compares by
     * identity, so a new storage object forces recomputation.
     */
    private static ResourcePackStorage cachedServerPacks;
    private static ServerResources cachedServerResources;

    private BedrockPlayerSkins() {
    }

    /**
     * Feeds one network skin fragment to the assembler on the client's task queue. Fragments from
     * a connection that is no longer current are dropped, and a fragment from a new connection
     * first clears any parts left from the previous one. The assembler returns null until the last
     * fragment of a skin arrives. The finished skin then goes to the UUID overload, which uses the
     * local game profile id when the fragment is for the local player.
     */
    public static void accept(final Connection connection, final NativeSkinFragment fragment) {
        Minecraft.getInstance().execute(() -> {
            if (!isCurrent(connection)) return;
            if (skinConnection != connection) {
                SKIN_ASSEMBLER.clear();
                skinConnection = connection;
            }
            try {
                final SkinData skin = SKIN_ASSEMBLER.accept(fragment);
                if (skin == null) return;
                final UUID id = fragment.localPlayer()
                    ? Minecraft.getInstance().getConnection().getLocalGameProfile().id()
                    : fragment.player();
                accept(connection, id, skin);
            } catch (final RuntimeException e) {
                // A malformed fragment discards all partial skins, so later fragments are not
                // combined with broken state.
                SKIN_ASSEMBLER.clear();
                ViaFabricPlusBedrock.impl().logger().warn("Could not receive native player skin", e);
            }
        });
    }

    /**
     * Checks the body image before scheduling, so empty or oversized images never reach install.
     * The connection is checked again when the task runs, because a new session may have started
     * in the meantime.
     */
    public static void accept(final Connection connection, final UUID playerUuid, final SkinData skin) {
        if (skin == null || skin.skinData() == null || !supportedImage(skin.skinData())) return;
        Minecraft.getInstance().execute(() -> {
            if (isCurrent(connection)) install(playerUuid, skin);
        });
    }

    /**
     * True only when the connection is still open and is the same object behind the client's
     * active packet listener; a connection from an earlier session fails the identity check.
     */
    private static boolean isCurrent(final Connection connection) {
        final ClientPacketListener listener = Minecraft.getInstance().getConnection();
        return connection.isConnected() && listener != null && listener.getConnection() == connection;
    }

    /**
     * Installs a skin under a fresh random UUID, so a preview never replaces a real player's
     * appearance. An invalid image raises IllegalArgumentException. A persona skin whose geometry
     * cannot be parsed makes install return null and raises IOException. The caller owns the
     * returned Preview and closes it to free its textures.
     */
    public static Preview preview(final SkinData skin) throws IOException {
        if (skin == null || skin.skinData() == null || !supportedImage(skin.skinData())) throw new IllegalArgumentException("Invalid skin preview");
        final UUID id = UUID.randomUUID();
        final PlayerSkin installed = install(id, skin);
        if (installed == null) throw new IOException("The skin preview geometry is unsupported");
        return new Preview(id, installed);
    }

    /**
     * Handle to a preview appearance; each method looks the appearance up again and does nothing
     * once the preview has been closed or clear has run.
     */
    public record Preview(UUID id, PlayerSkin skin) implements AutoCloseable {

        /**
         * Starts a one-off bone animation timed from now; previewModel samples it and drops it
         * once it reports stopped.
         */
        public void play(final BedrockBoneAnimation animation) {
            final Appearance appearance = APPEARANCES.get(id);
            if (appearance != null) {
                appearance.playback = new PreviewPlayback(animation, animation.playback(), System.nanoTime());
            }
        }

        /**
         * Ends the played animation, so previewModel falls back to the actor pose.
         */
        public void stop() {
            final Appearance appearance = APPEARANCES.get(id);
            if (appearance != null) appearance.playback = null;
        }

        @Override
        public void close() {
            // The entry is removed first, so a second close finds nothing and textures are
            // released at most once.
            final Appearance appearance = APPEARANCES.remove(id);
            if (appearance == null) return;
            PLAYER_BY_TEXTURE.remove(appearance.bodyId);
            release(appearance);
        }
    }

    /**
     * Builds and registers every texture for one player and records the resulting Appearance. Any
     * earlier appearance for the UUID is removed and released first, so a persona skin that fails
     * leaves the player with no Bedrock appearance rather than the old one. Returns the body
     * PlayerSkin, or null when a persona skin has no usable geometry.
     */
    private static PlayerSkin install(final UUID playerUuid, final SkinData skin) {
        final Appearance previous = APPEARANCES.remove(playerUuid);
        if (previous != null) {
            PLAYER_BY_TEXTURE.remove(previous.bodyId);
            release(previous);
        }
        // Null for a classic skin without geometry data; such skins use the standard humanoid
        // model only when something animates them.
        final Geometry geometry = geometry(skin);
        if (skin.persona() && geometry == null) return null;
        final Identifier bodyId = textureId(playerUuid, "body");
        register(bodyId, skin.skinData());
        // The head helper may return the body image object itself; the identity check then reuses
        // the body texture instead of registering a second copy.
        final BufferedImage headImage = BedrockSkinImages.javaHeadTexture(skin.skinData(), geometry == null ? null : geometry.model());
        final Identifier headId = headImage == skin.skinData() ? bodyId : textureId(playerUuid, "head");
        if (!headId.equals(bodyId)) register(headId, headImage);
        // A cape outside the supported size range is left out rather than failing the whole skin.
        final Identifier capeId = supportedImage(skin.capeData()) ? textureId(playerUuid, "cape") : null;
        if (capeId != null) register(capeId, skin.capeData());
        final List<AnimatedSurface> surfaces = new ArrayList<>();
        if (geometry != null) {
            for (final Surface surface : geometry.surfaces()) {
                // Each animated layer's texture is named after its animation type, and
                // personaGeometry allows at most one surface per type, so these ids do not
                // collide. Frame 0 is registered now; renderer(PlayerSkin, float) and
                // previewSurfaces later advance the frames through BedrockSkinAnimation.update.
                final Identifier id = textureId(playerUuid, "animation_" + surface.animation().type());
                final BedrockSkinAnimation animation = new BedrockSkinAnimation(surface.animation(), surface.model());
                register(id, animation.frame(0));
                surfaces.add(new AnimatedSurface(surface, id, animation));
            }
        }
        // Slim arms come from an explicit arm size of slim in any case, or from a default geometry
        // name containing slim, such as one ending in customSlim.
        final boolean slim = "slim".equalsIgnoreCase(skin.armSize())
            || geometryName(skin).toLowerCase(Locale.ROOT).contains("slim");
        final PlayerModelType modelType = slim ? PlayerModelType.SLIM : PlayerModelType.WIDE;
        // Each ResourceTexture uses the same id for both of its arguments, and no elytra texture
        // is given.
        final PlayerSkin playerSkin = PlayerSkin.insecure(
            new ClientAsset.ResourceTexture(bodyId, bodyId),
            capeId == null ? null : new ClientAsset.ResourceTexture(capeId, capeId),
            null,
            modelType
        );
        // When the head uses the body texture, the head skin is the body PlayerSkin object itself.
        final Appearance appearance = new Appearance(
            playerSkin,
            headId.equals(bodyId)
                ? playerSkin
                : PlayerSkin.insecure(new ClientAsset.ResourceTexture(headId, headId), null, null, modelType),
            headId,
            geometry,
            slim,
            bodyId,
            capeId,
            List.copyOf(surfaces),
            options(skin)
        );
        // Animations load asynchronously and BedrockPlayerAnimations wraps the future; a failed
        // load is only logged and the appearance stays usable.
        final CompletableFuture<BedrockActorAnimation> animations = BedrockClassicAssets.animations(appearance.options);
        appearance.animations = new BedrockPlayerAnimations(animations);
        animations.whenComplete((loaded, error) -> {
            if (error != null) LOGGER.warn("Could not load native player animations", error);
        });
        // Both maps are filled last, so a lookup never finds an appearance this method has only
        // half built.
        APPEARANCES.put(playerUuid, appearance);
        PLAYER_BY_TEXTURE.put(bodyId, playerUuid);
        return playerSkin;
    }

    /**
     * Returns the caller's fallback for players without an installed appearance.
     */
    public static PlayerSkin skin(final UUID playerUuid, final PlayerSkin fallback) {
        final Appearance appearance = APPEARANCES.get(playerUuid);
        return appearance == null ? fallback : appearance.skin;
    }

    /**
     * Same lookup as skin, but returns the head skin, which may carry a separate head texture.
     */
    public static PlayerSkin headSkin(final UUID playerUuid, final PlayerSkin fallback) {
        final Appearance appearance = APPEARANCES.get(playerUuid);
        return appearance == null ? fallback : appearance.headSkin;
    }

    public static boolean hasInstalledSkins() {
        return !APPEARANCES.isEmpty();
    }

    /**
     * Finds options through the body texture id, so it works for any PlayerSkin made by install; a
     * null skin, a null body or an unknown texture gives EMPTY.
     */
    public static BedrockClassicOptions options(final PlayerSkin skin) {
        if (skin == null || skin.body() == null) return BedrockClassicOptions.EMPTY;
        final UUID id = PLAYER_BY_TEXTURE.get(skin.body().id());
        final Appearance appearance = id == null ? null : APPEARANCES.get(id);
        return appearance == null ? BedrockClassicOptions.EMPTY : appearance.options;
    }

    /**
     * Reads classic skin options from the resource patch JSON. A null or blank patch gives EMPTY
     * silently; malformed JSON or a failed read also gives EMPTY, with a warning.
     */
    private static BedrockClassicOptions options(final SkinData skin) {
        if (skin.skinResourcePatch() == null || skin.skinResourcePatch().isBlank()) return BedrockClassicOptions.EMPTY;
        try {
            return BedrockClassicOptions.read(JsonParser.parseString(skin.skinResourcePatch()).getAsJsonObject());
        } catch (final IOException | RuntimeException e) {
            ViaFabricPlusBedrock.impl().logger().warn("Failed to parse Bedrock skin options", e);
            return BedrockClassicOptions.EMPTY;
        }
    }

    /**
     * Returns the cached Bedrock renderer for a player and rebuilds server-derived state and the
     * renderer when their inputs change. Server state is recomputed when the player pack storage
     * object, or whether player resources exist, differs from what the appearance last saw.
     * Costume caches are then released, and materials and render controllers are reloaded only if
     * server packs override the player. The actor playback is taken from the server animation
     * graph. Returns null without an appearance, geometry or renderer context.
     */
    public static AvatarRenderer<?> renderer(final UUID playerUuid) {
        final Appearance appearance = APPEARANCES.get(playerUuid);
        final BedrockEntityResources.Definition nativeDefinition = serverDefinition();
        final ResourcePackStorage packs = nativeDefinition == null ? null : nativeDefinition.packs();
        final ServerResources resources = serverResources(nativeDefinition);
        // override requires a server pack that supplies player animations, controllers or a player
        // entity file; graphActive only requires that player resources exist at all.
        final boolean serverPlayer = resources != null && resources.override();
        final boolean graphActive = resources != null;
        if (appearance != null && (appearance.serverPacks != packs || appearance.serverGraphActive != graphActive)) {
            // Costume textures, models and render types belong to the previous packs, so they are
            // freed before switching.
            appearance.releaseServerTextures();
            appearance.serverPacks = packs;
            appearance.serverMaterials = serverPlayer ? BedrockActorMaterialDefinitions.load(packs) : null;
            appearance.serverGraphActive = graphActive;
            appearance.serverControllers = null;
            appearance.serverSelection = null;
            appearance.serverActor = null;
            // Dropping the renderer forces the rebuild below with the new server state.
            appearance.renderer = null;
            if (serverPlayer) {
                // serverResources returned non-null, so packs holds a minecraft:player entity
                // here.
                final EntityDefinitions.EntityDefinition definition = packs.getEntities().get("minecraft:player");
                appearance.serverControllers = new BedrockPlayerControllers(
                    definition.entityData(),
                    packs.getRenderControllers().renderControllers(),
                    resources.uvAnimations()
                );
            }
            // A graph that fails to load leaves serverActor null, and actor() then falls back to
            // the classic animations.
            if (graphActive && resources.graph() != null) {
                try {
                    appearance.serverActor = nativeDefinition.animation(appearance.options).playback();
                } catch (final IOException invalid) {
                    LOGGER.warn("Could not load native skin animation aliases", invalid);
                }
            }
        }
        // A player without custom geometry uses the standard humanoid model only when something
        // animates it: a server override, a playing emote or an actor playback.
        final Geometry geometry = geometry(appearance, serverPlayer
            || BedrockEmotePlayback.playing(playerUuid)
            || actor(appearance) != null);
        if (appearance == null || geometry == null || rendererContext == null) return null;
        // A renderer built for an older renderer context is rebuilt; each animated persona layer
        // becomes its own surface drawn with its own texture.
        if (appearance.renderer == null || appearance.rendererEpoch != rendererEpoch) {
            final List<BedrockPlayerRenderer.Surface> surfaces = appearance.surfaces.stream()
                .map(surface -> new BedrockPlayerRenderer.Surface(
                    BedrockGeometry.playerModel(surface.geometry().model(), appearance.slim, surface.geometry().meshes()),
                    surface.texture()
                ))
                .toList();
            appearance.renderer = BedrockPlayerLayerModels.construct(rendererContext, () -> new BedrockPlayerRenderer(
                rendererContext,
                BedrockGeometry.playerModel(geometry.model(), appearance.slim, geometry.meshes()),
                appearance.slim,
                surfaces
            ));
            appearance.rendererEpoch = rendererEpoch;
        }
        return appearance.renderer;
    }

    /**
     * Definition for minecraft:player from the current actor resources; null when there are none.
     */
    private static BedrockEntityResources.Definition serverDefinition() {
        return BedrockEntityResources.get(BedrockActorResources.get(), "minecraft:player");
    }

    /**
     * Works out, once per pack storage object, whether server packs override the player and which
     * UV animations and animation graph apply. The result is cached by storage identity, so
     * repeated calls in a frame cost one comparison. Returns null when there is no storage, no
     * entity list or no minecraft:player entity.
     */
    private static ServerResources serverResources(final BedrockEntityResources.Definition definition) {
        final ResourcePackStorage packs = definition == null ? null : definition.packs();
        if (cachedServerPacks == packs) return cachedServerResources;
        cachedServerPacks = packs;
        cachedServerResources = null;
        if (packs == null || packs.getEntities() == null || packs.getEntities().get("minecraft:player") == null) return null;
        boolean override = false;
        // Only server-supplied packs count. Any animation, animation controller or render
        // controller JSON, or an entity file that declares minecraft:player, sets override.
        for (final ResourcePack pack : packs.getPackStackTopToBottom()) {
            if (!packs.isServerPack(pack)) continue;
            if (!pack.content().getFilesDeep("animations/", ".json").isEmpty()
                || !pack.content().getFilesDeep("animation_controllers/", ".json").isEmpty()
                || !pack.content().getFilesDeep("render_controllers/", ".json").isEmpty()) override = true;
            for (final String path : pack.content().getFilesDeep("entity/", ".json")) {
                final JsonObject entity = pack.content().getJson(path).getAsJsonObject("minecraft:client_entity");
                if (entity != null && "minecraft:player".equals(entity.getAsJsonObject("description").get("identifier").getAsString())) {
                    override = true;
                }
            }
        }
        // The graph is loaded even without an override; an IOException leaves it null and logs a
        // warning.
        BedrockActorAnimation graph = null;
        try {
            graph = definition.animation();
        } catch (final IOException e) {
            LOGGER.warn("Could not load the server's player animation graph", e);
        }
        // UV animations are gathered only when the packs override the player; otherwise an empty
        // map is used.
        cachedServerResources = new ServerResources(override ? uvAnimations(packs) : Map.of(), graph, override);
        return cachedServerResources;
    }

    private record ServerResources(
        Map<String, BedrockPlayerControllers.UvAnimation> uvAnimations,
        BedrockActorAnimation graph,
        boolean override
    ) {
    }

    /**
     * Collects uv_anim offset and scale expressions per render controller name. Packs are walked
     * bottom to top, so a higher pack's definition replaces a lower one. A higher controller
     * without uv_anim removes the entry, while one whose arrays do not have exactly two entries
     * each is skipped and leaves any lower entry in place. The returned map is immutable.
     */
    private static Map<String, BedrockPlayerControllers.UvAnimation> uvAnimations(
        final ResourcePackStorage packs
    ) {
        final Map<String, BedrockPlayerControllers.UvAnimation> result = new HashMap<>();
        for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (final String path : pack.content().getFilesDeep("render_controllers/", ".json")) {
                final JsonObject controllers = pack.content().getJson(path).getAsJsonObject("render_controllers");
                if (controllers == null) continue;
                for (final Map.Entry<String, JsonElement> entry : controllers.entrySet()) {
                    final JsonObject uv = entry.getValue().getAsJsonObject().getAsJsonObject("uv_anim");
                    if (uv == null) {
                        result.remove(entry.getKey());
                        continue;
                    }
                    final JsonArray offset = uv.getAsJsonArray("offset");
                    final JsonArray scale = uv.getAsJsonArray("scale");
                    if (offset == null || offset.size() != 2 || scale == null || scale.size() != 2) continue;
                    result.put(entry.getKey(), new BedrockPlayerControllers.UvAnimation(
                        offset.get(0).getAsString(), offset.get(1).getAsString(),
                        scale.get(0).getAsString(), scale.get(1).getAsString()
                    ));
                }
            }
        }
        return Map.copyOf(result);
    }

    /**
     * Finds the appearance through the skin's body texture id; null for skins not made by install.
     */
    private static Appearance appearance(final PlayerSkin skin) {
        final UUID id = skin == null || skin.body() == null ? null : PLAYER_BY_TEXTURE.get(skin.body().id());
        return id == null ? null : APPEARANCES.get(id);
    }

    /**
     * Evaluates the server's render controllers for one render state. In a GUI frame the context's
     * stored selection is reused, and a new selection is stored in the context, not on the
     * appearance. Outside the GUI the last selection is reused while the age in ticks, the native
     * actor snapshot object and the emoting flag are all unchanged, so several calls in one frame
     * evaluate once. Failures return null, and only the first error per appearance is logged until
     * its server state is reset.
     */
    private static BedrockPlayerControllers.Selection serverSelection(final AvatarRenderState state) {
        final Appearance appearance = appearance(state.skin);
        if (appearance == null || appearance.serverControllers == null) return null;
        final UUID player = PLAYER_BY_TEXTURE.get(appearance.bodyId);
        final NativeActorMessage.Snapshot actor = BedrockActorState.state(player);
        final boolean emoting = BedrockActorQueries.isEmoting(player, actor);
        final BedrockGuiActorContext gui = BedrockGuiActorContext.frame(state);
        if (gui != null && gui.selection() != null) return gui.selection();
        // selectionAge starts as NaN, which equals no age, so the first call outside the GUI
        // always evaluates.
        if (gui == null && appearance.serverSelection != null && appearance.selectionAge == state.ageInTicks
            && appearance.selectionActor == actor && appearance.selectionEmoting == emoting) {
            return appearance.serverSelection;
        }
        try {
            final Map<String, Object> queries = new HashMap<>();
            queries.put("is_emoting", emoting);
            queries.put("mark_variant", actor == null ? 0 : actor.markVariant());
            queries.put("variant", actor == null ? 0 : actor.variant());
            queries.put("is_sneaking", state.isCrouching);
            queries.put("is_gliding", state.isFallFlying);
            queries.put("is_swimming", state.isVisuallySwimming);
            queries.put("is_riding", state.isPassenger);
            queries.put("is_alive", true);
            queries.put("target_x_rotation", state.xRot);
            queries.put("head_x_rotation", BedrockPlayerQueries.headPitch(state.xRot));
            // Outside the GUI the yaw is wrapped and clamped to 85 degrees either way; a relative
            // yaw of 100 becomes 85.
            queries.put("target_y_rotation", gui == null ? targetYaw(state.yRot) : gui.yaw());
            queries.put("modified_move_speed", state.walkAnimationSpeed);
            queries.put("modified_distance_moved", state.walkAnimationPos);
            if (gui != null) queries.put("is_in_ui", true);
            // Time goes in as seconds, so 40 ticks become 2.0; the is_first_person, is_paperdoll
            // and map_face_icon variables are fixed at 0 for third person.
            final BedrockPlayerControllers.Selection selection = appearance.serverControllers.select(
                state.ageInTicks / 20.0F,
                actor == null ? Map.of() : actor.properties(),
                queries,
                Map.of("is_first_person", 0.0F, "is_paperdoll", 0.0F, "map_face_icon", 0.0F,
                    "attack_time", state.swingAnimation, "player_x_rotation", state.xRot,
                    "player_y_rotation", gui == null ? state.yRot : gui.yaw(),
                    "gliding_speed_value", Math.max(1.0F, state.speedValue)),
                Map.of(), true
            );
            if (gui != null) {
                gui.selection(selection);
                return selection;
            }
            appearance.serverSelection = selection;
            appearance.selectionAge = state.ageInTicks;
            appearance.selectionActor = actor;
            appearance.selectionEmoting = emoting;
            return appearance.serverSelection;
        } catch (final IOException | RuntimeException e) {
            // controllerError suppresses repeat warnings; releaseServerTextures clears it.
            if (!appearance.controllerError) LOGGER.warn("Could not evaluate the server's player render controllers", e);
            appearance.controllerError = true;
            return null;
        }
    }

    /**
     * The ordinary body draws when there is no server selection, or when the selection shows the
     * body and no costume surface replaces it.
     */
    public static boolean serverBodyVisible(final AvatarRenderState state) {
        final BedrockPlayerControllers.Selection selection = serverSelection(state);
        return selection == null
            || selection.bodyVisible() && costumes(state).stream().noneMatch(CostumeSurface::replacesBody);
    }

    /**
     * Turns the current render controller selection into costume draws. A surface is skipped when
     * it is the native body with only a '*' material that is missing or not masked, since the
     * ordinary body renderer covers that case. Geometry comes from the server packs, or, for the
     * two humanoid custom geometries, from the skin itself. A surface's draws are added only if
     * every part resolves; for native bodies this includes one draw per animated skin layer. The
     * model and material caches are then pruned to what this call used.
     */
    static List<CostumeSurface> costumes(final AvatarRenderState state) {
        final BedrockPlayerControllers.Selection selection = serverSelection(state);
        final Appearance appearance = appearance(state.skin);
        if (selection == null || appearance == null) return List.of();
        final List<CostumeSurface> surfaces = new ArrayList<>();
        final Set<CostumeKey> materials = new HashSet<>();
        for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
            final BedrockActorMaterialDefinitions.Material global = appearance.serverMaterials
                .material(surface.materials().getOrDefault("*", ""))
                .orElse(null);
            // A native-body surface whose only material is the '*' wildcard and is unmasked draws
            // nothing beyond the normal body, so it is left to the ordinary renderer.
            if (surface.nativeBody()
                && surface.materials().keySet().equals(Set.of("*"))
                && (global == null || !global.masked())) continue;
            final BedrockGeometryModel geometry = appearance.serverPacks.getModels().entityModels().get(surface.geometry());
            final boolean nativeBody = surface.geometry().equals("geometry.humanoid.custom")
                || surface.geometry().equals("geometry.humanoid.customSlim");
            final Geometry skinGeometry = geometry == null && nativeBody ? geometry(appearance, true) : null;
            if (geometry == null && skinGeometry == null) {
                unresolvedCostume(appearance, "geometry", surface.geometry());
                continue;
            }
            // Draws are gathered in a separate list, so a surface that fails partway adds nothing.
            final List<CostumeSurface> selected = new ArrayList<>();
            boolean complete = costumeDraws(
                appearance, surface, surface.geometry(),
                geometry == null ? skinGeometry.model() : geometry,
                geometry == null ? skinGeometry.meshes() : Map.of(),
                null,
                selected,
                materials
            );
            // Native-body surfaces also draw each animated persona layer; the layer is keyed by
            // its texture and bound to that texture in sampler 0.
            if (complete && surface.nativeBody()) for (final AnimatedSurface layer : appearance.surfaces) {
                if (!costumeDraws(
                    appearance, surface, "skin:" + layer.texture(), layer.geometry().model(),
                    layer.geometry().meshes(), layer.texture(), selected, materials
                )) {
                    complete = false;
                    break;
                }
            }
            if (complete) surfaces.addAll(selected);
        }
        // Models and material entries unused by this selection are dropped, so the caches shrink
        // when controllers change.
        appearance.costumeModels.values().retainAll(surfaces.stream().map(CostumeSurface::model).toList());
        appearance.costumeMaterials.keySet().retainAll(materials);
        return List.copyOf(surfaces);
    }

    /**
     * Adds one draw per material group of a geometry and caches the built model by identity and
     * bone set. An unknown material fails a native-body surface. On other surfaces it falls back
     * to a plain entity render type on the first texture: translucent when the material name
     * contains alphablend or transfluent, cutout otherwise. Known materials bind their sampler
     * textures, and primary, when given, replaces slot 0. Returns false at the first part that
     * does not resolve.
     */
    private static boolean costumeDraws(
        final Appearance appearance,
        final BedrockPlayerControllers.Surface surface,
        final String identity,
        final BedrockGeometryModel geometry,
        final Map<String, JsonObject> meshes,
        final Identifier primary,
        final List<CostumeSurface> draws,
        final Set<CostumeKey> activeMaterials
    ) {
        final BedrockActorAnimation.Visibility visibility = costumeVisibility(surface);
        for (final Map.Entry<String, Set<String>> group : BedrockGeometry.partitionMaterials(
            geometry, meshes, surface.materials()
        ).entrySet()) {
            final BedrockActorMaterialDefinitions.Material material = appearance.serverMaterials.material(group.getKey())
                .orElse(null);
            final CostumeModelKey modelKey = new CostumeModelKey(identity, group.getValue());
            final BedrockPlayerCostumeModel model = appearance.costumeModels.computeIfAbsent(modelKey, k ->
                new BedrockPlayerCostumeModel(BedrockGeometry.playerModel(
                    geometry, appearance.slim, meshes,
                    group.getValue()
                ))
            );
            if (material == null) {
                if (surface.nativeBody()) {
                    unresolvedCostume(appearance, "material", group.getKey());
                    return false;
                }
                final Identifier texture = costumeTexture(
                    appearance,
                    surface.textures().getFirst(),
                    surface.uv()
                );
                if (texture == null) {
                    unresolvedCostume(appearance, "texture", surface.textures().getFirst());
                    return false;
                }
                draws.add(new CostumeSurface(
                    model,
                    group.getKey().contains("alphablend") || group.getKey().contains("transfluent")
                        ? RenderTypes.entityTranslucent(texture)
                        : RenderTypes.entityCutout(texture),
                    false,
                    false,
                    visibility
                ));
                continue;
            }
            final List<Identifier> bindings = costumeTextures(appearance, surface, material);
            if (bindings == null) return false;
            final List<Identifier> textures = new ArrayList<>(bindings);
            // Animated skin layers draw with their own texture in sampler 0 instead of the body
            // texture.
            if (primary != null) textures.set(0, primary);
            final CostumeKey key = new CostumeKey(surface.controller(), modelKey);
            activeMaterials.add(key);
            draws.add(new CostumeSurface(
                model,
                costumeRenderType(appearance, key, List.copyOf(textures), costumeMaterial(surface, material)),
                surface.ignoreLighting(),
                surface.nativeBody(),
                visibility
            ));
        }
        return true;
    }

    /**
     * Poses the first costume model for this state and returns its player model, so equipment
     * attaches to the costume; without costumes the caller's model is used.
     */
    static PlayerModel equipmentOwner(final AvatarRenderState state, final PlayerModel fallback) {
        final List<CostumeSurface> surfaces = costumes(state);
        if (surfaces.isEmpty()) return fallback;
        final CostumeSurface surface = surfaces.getFirst();
        surface.model().setupAnim(new BedrockPlayerCostumeModel.Draw(state, surface.visibility()));
        return surface.model().player();
    }

    private static void unresolvedCostume(final Appearance appearance, final String kind, final String name) {
        // Logs each kind and name pair once per appearance; the set is cleared with the server
        // textures, so a pack change can log the same pair again.
        if (appearance.unresolvedCostumes.add(kind + ":" + name)) {
            LOGGER.warn("Unresolved server player costume {}: {}", kind, name);
        }
    }

    /**
     * Reuses the cached render type for a controller and model key until its texture list, shading
     * or nether lighting mode changes, then builds and stores a new one.
     */
    private static RenderType costumeRenderType(
        final Appearance appearance, final CostumeKey key, final List<Identifier> textures, final SurfaceMaterial shading
    ) {
        final boolean nether = BedrockActorRenderTypes.usesNetherLighting();
        CostumeRenderType cached = appearance.costumeMaterials.get(key);
        if (cached == null || !cached.textures().equals(textures) || !cached.material().equals(shading)
            || cached.nether() != nether) {
            cached = new CostumeRenderType(textures, shading, nether, BedrockActorRenderTypes.create(
                textures, shading.material(), shading.ignoreLighting(), shading.multiplier(), shading.uv(), nether
            ));
            appearance.costumeMaterials.put(key, cached);
        }
        return cached.renderType();
    }

    /**
     * Wraps a surface's visibility rules as one specified controller list.
     */
    private static BedrockActorAnimation.Visibility costumeVisibility(final BedrockPlayerControllers.Surface surface) {
        return new BedrockActorAnimation.Visibility(true, List.of(surface.visibility().stream()
            .map(rule -> new BedrockActorAnimation.PartVisibility(rule.compiled(), rule.visible()))
            .toList()));
    }

    /**
     * The controller's UV offset and scale apply only when the material is marked as UV-animated;
     * otherwise the identity transform is used.
     */
    private static SurfaceMaterial costumeMaterial(
        final BedrockPlayerControllers.Surface surface,
        final BedrockActorMaterialDefinitions.Material material
    ) {
        final BedrockPlayerControllers.Uv uv = surface.uv();
        return new SurfaceMaterial(material, surface.ignoreLighting(), surface.lightMultiplier(),
            material.uvAnimation()
                ? new BedrockActorUvTransform(uv.offsetX(), uv.offsetY(), uv.scaleX(), uv.scaleY())
                : BedrockActorUvTransform.IDENTITY);
    }

    /**
     * Resolves the first textureCount sampler paths of a surface into texture ids. Too few paths,
     * or any path that cannot be loaded, is logged and returns null. Slot 0 of a native-body
     * surface always binds the player's body texture instead of a pack image.
     */
    private static List<Identifier> costumeTextures(
        final Appearance appearance,
        final BedrockPlayerControllers.Surface surface,
        final BedrockActorMaterialDefinitions.Material material
    ) {
        if (surface.textures().size() < material.textureCount()) {
            unresolvedCostume(appearance, "samplers", surface.controller());
            return null;
        }
        final List<Identifier> textures = new ArrayList<>();
        for (int index = 0; index < material.textureCount(); index++) {
            final String path = surface.textures().get(index);
            final Identifier texture = index == 0 && surface.nativeBody()
                ? appearance.bodyId
                : costumeTexture(appearance, path, BedrockPlayerControllers.Uv.IDENTITY);
            if (texture == null) {
                unresolvedCostume(appearance, "texture", path);
                return null;
            }
            textures.add(texture);
        }
        return List.copyOf(textures);
    }

    /**
     * Loads a pack image by short name and registers the UV-selected region as its own texture,
     * caching the id per path and UV. The topmost pack that has the image decides: if its size or
     * region is invalid the result is null, even when lower packs hold the same image. Example: a
     * 64x64 image with offset (0.5, 0) and scale (0.5, 1) gives the region at x 32, y 0, 32 wide
     * and 64 high.
     */
    private static Identifier costumeTexture(
        final Appearance appearance, final String path, final BedrockPlayerControllers.Uv uv
    ) {
        final String key = path + ":" + uv;
        final Identifier cached = appearance.costumeTextures.get(key);
        if (cached != null) return cached;
        for (final ResourcePack pack : appearance.serverPacks.getPackStackTopToBottom()) {
            final Content.LazyImage resource = pack.content().getShortnameImage(path);
            if (resource == null) continue;
            final BufferedImage image = resource.getImage();
            if (!supportedImage(image)) return null;
            final int x = Math.round(uv.offsetX() * image.getWidth());
            final int y = Math.round(uv.offsetY() * image.getHeight());
            final int width = Math.round(uv.scaleX() * image.getWidth());
            final int height = Math.round(uv.scaleY() * image.getHeight());
            // The region must have at least one pixel and lie wholly inside the image; rounding
            // can push x plus width past the edge, which also returns null.
            if (x < 0 || y < 0 || width < 1 || height < 1
                || x + width > image.getWidth() || y + height > image.getHeight()) return null;
            // The suffix is the number of textures already cached for this appearance, so ids run
            // 0, 1, 2 and so on; slashes in the body path are flattened into one directory name.
            final Identifier id = Identifier.fromNamespaceAndPath(
                "viafabricplus-bedrock",
                "costumes/" + appearance.bodyId.getPath().replace('/', '_') + "/" + appearance.costumeTextures.size()
            );
            register(id, image.getSubimage(x, y, width, height));
            appearance.costumeTextures.put(key, id);
            return id;
        }
        return null;
    }

    /**
     * One costume draw: model, render type, lighting flag, whether it stands in for the native
     * body, and the part visibility to apply when posing.
     */
    record CostumeSurface(
        BedrockPlayerCostumeModel model, RenderType renderType, boolean ignoreLighting,
        boolean replacesBody, BedrockActorAnimation.Visibility visibility
    ) {
    }

    /**
     * Models are shared between draws that use the same geometry identity with the same bone set.
     */
    private record CostumeModelKey(String geometry, Set<String> bones) {
    }

    /**
     * Render types are cached per controller and model, because each controller can bind different
     * materials and textures.
     */
    private record CostumeKey(String controller, CostumeModelKey model) {
    }

    /**
     * Cached render type with the inputs it was built from, compared on each lookup.
     */
    private record CostumeRenderType(
        List<Identifier> textures, SurfaceMaterial material, boolean nether, RenderType renderType
    ) {
    }

    /**
     * Custom skin geometry always wins. Without it the standard humanoid model is built lazily,
     * and only when the caller says the player is animated; otherwise null keeps the vanilla
     * renderer.
     */
    private static Geometry geometry(final Appearance appearance, final boolean animated) {
        if (appearance == null) return null;
        if (appearance.geometry != null) return appearance.geometry;
        if (!animated) return null;
        if (appearance.standardGeometry == null) {
            appearance.standardGeometry = standardGeometry(appearance.slim);
        }
        return appearance.standardGeometry;
    }

    /**
     * Picks geometry.humanoid.custom, or its Slim variant, from the vanilla skin definitions; null
     * when the definitions lack that model.
     */
    static Geometry standardGeometry(final boolean slim) {
        final JsonObject definitions = BedrockVanillaSkins.geometry();
        final String name = "geometry.humanoid.custom" + (slim ? "Slim" : "");
        final BedrockGeometryModel model = BedrockGeometryModel.fromJson(definitions).stream()
            .filter(value -> value.getIdentifier().equals(name))
            .findFirst()
            .orElse(null);
        return model == null ? null : new Geometry(
            model,
            Map.of(),
            List.of(),
            BedrockModelLocators.read(definitions, name)
        );
    }

    /**
     * A server animation graph playback takes priority over the classic animations.
     */
    private static BedrockActorAnimation.Playback actor(final Appearance appearance) {
        if (appearance != null && appearance.serverActor != null) return appearance.serverActor;
        return appearance == null ? null : appearance.animations.body();
    }

    /**
     * In a GUI frame the context wraps the actor playback before visibility is read; without any
     * playback the visibility is unspecified.
     */
    public static BedrockActorAnimation.Visibility bodyVisibility(final UUID uuid) {
        final BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        final BedrockActorAnimation.Playback playback = gui == null
            ? actor(APPEARANCES.get(uuid))
            : gui.playback(actor(APPEARANCES.get(uuid)));
        return playback == null
            ? BedrockActorAnimation.Visibility.UNSPECIFIED
            : playback.visibility();
    }

    /**
     * First-person playback derived from the actor, honouring the setting that forces the Java
     * hand.
     */
    private static BedrockActorAnimation.Playback firstPersonActor(final Appearance appearance) {
        return appearance == null ? null : appearance.animations.firstPerson(
            actor(appearance),
            ViaFabricPlusBedrock.impl().settings().alwaysUseJavaHand().isActive()
        );
    }

    /**
     * Computes the bone pose of a third-person player for this frame and plays any sound and
     * particle events it produces; GUI rendering goes to guiPose instead. An emote takes over
     * whenever it is playing or returns bones. Otherwise the native animation commands for the
     * player are applied and the actor playback is sampled with seconds since the appearance was
     * created. Events are turned off while the game is paused.
     */
    public static Map<String, BedrockBoneAnimation.Transform> pose(
        final Avatar entity, final AvatarRenderState state, final float partialTick
    ) {
        final Appearance appearance = APPEARANCES.get(entity.getUUID());
        final BedrockGuiActorContext gui = BedrockGuiActorContext.current();
        if (gui != null) return guiPose(gui, appearance, entity, state, partialTick);
        final BedrockActorAnimation.Playback actor = actor(appearance);
        final List<BedrockActorAnimation.SoundCue> sounds = new ArrayList<>();
        final List<BedrockActorAnimation.ParticleCue> particles = new ArrayList<>();
        final boolean eventsEnabled = !Minecraft.getInstance().isPaused();
        final Map<String, Object> queries = new HashMap<>(actorQueries(entity, state, partialTick));
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) queries.putAll(geometry.queries());
        // Stored so particleAttachment can later sample the same queries for attached particles.
        if (appearance != null) appearance.particleQueries = Map.copyOf(queries);
        // Emote sounds and particles are resolved into cues through the actor, so they are dropped
        // when no actor exists.
        final Map<String, BedrockBoneAnimation.Transform> emote = BedrockEmotePlayback.sample(
            entity.getUUID(),
            entity.position(),
            queries,
            eventsEnabled,
            sound -> {
                if (actor != null) {
                    final BedrockActorAnimation.SoundCue cue = actor.soundCue(sound);
                    if (cue != null) sounds.add(cue);
                }
            },
            particle -> {
                if (actor != null) {
                    final BedrockActorAnimation.ParticleCue cue = actor.particleCue(particle);
                    if (cue != null) particles.add(cue);
                }
            }
        );
        if (!BedrockEmotePlayback.playing(entity.getUUID()) && emote.isEmpty()) {
            if (actor == null) return Map.of();
            actor.commands(BedrockActorState.animations(entity.getUUID()));
            final Map<String, Float> variables = actorVariables(entity, state, false);
            // The parent setup is built from a second Frame with the same queries and variables
            // and attached to the frame that is sampled.
            final Map<String, BedrockBoneAnimation.Transform> pose = actor.sample(
                (System.nanoTime() - appearance.started) / 1_000_000_000.0F,
                new BedrockActorAnimation.Frame(queries, variables)
                    .withParentSetup(BedrockPlayerAttachables.parentSetup(
                        entity, state, new BedrockActorAnimation.Frame(queries, variables), false, null, null
                    )),
                eventsEnabled,
                sounds::add,
                particles::add
            );
            playEffects(appearance, entity, state, pose, sounds, particles);
            return pose;
        }
        playEffects(appearance, entity, state, emote, sounds, particles);
        return emote;
    }

    /**
     * GUI form of pose: queries include is_in_ui, timing comes from the GUI context, and sounds
     * and particles go to the context instead of the world. Actor events are always on.
     */
    private static Map<String, BedrockBoneAnimation.Transform> guiPose(
        final BedrockGuiActorContext gui,
        final Appearance appearance,
        final Avatar entity,
        final AvatarRenderState state,
        final float partialTick
    ) {
        final BedrockActorAnimation.Playback actor = gui.playback(actor(appearance));
        final Map<String, Object> queries = new HashMap<>(actorQueries(entity, state, partialTick));
        queries.put("is_in_ui", true);
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) queries.putAll(geometry.queries());
        final Map<String, BedrockBoneAnimation.Transform> emote = gui.emote().sample(
            entity.getUUID(),
            queries,
            sound -> {
                if (actor == null) return;
                final BedrockActorAnimation.SoundCue cue = actor.soundCue(sound);
                if (cue != null) gui.sound(cue);
            },
            particle -> {
                if (actor == null) return;
                final BedrockActorAnimation.ParticleCue cue = actor.particleCue(particle);
                if (cue != null) gui.particle(cue);
            }
        );
        if (!BedrockEmotePlayback.playing(entity.getUUID()) && emote.isEmpty()) {
            if (actor == null) return Map.of();
            actor.commands(BedrockActorState.animations(entity.getUUID()));
            final BedrockActorAnimation.Frame frame = new BedrockActorAnimation.Frame(queries, actorVariables(entity, state, false));
            return actor.sample(gui.seconds(), frame.withParentSetup(BedrockPlayerAttachables.parentSetup(entity, state, frame, false, null, null)), true, gui::sound, gui::particle);
        }
        return emote;
    }

    /**
     * Builds the float variables read by actor animations: item use state, swing and rotations,
     * holding flags as 1 or 0, swim amounts and view flags. gliding_speed_value is at least 1, so
     * a speed of 0.4 becomes 1.0. bob_animation defaults to 1; the first-person path overwrites
     * it.
     */
    private static Map<String, Float> actorVariables(
        final Avatar entity, final AvatarRenderState state, final boolean firstPerson
    ) {
        final Map<String, Float> variables = new HashMap<>();
        final ItemStack useItem = entity.getUseItem();
        final ItemStack carriedItem = entity.getMainHandItem();
        variables.putAll(new BedrockItemAnimation.Use(
            item(useItem, entity),
            item(carriedItem, entity),
            remainingUseTicks(entity),
            action(carriedItem.getUseAnimation())
        ).variables());
        variables.put("attack_time", state.swingAnimation);
        variables.put("player_x_rotation", state.xRot);
        variables.put("player_y_rotation", BedrockGuiActorContext.current() == null
            ? state.yRot
            : BedrockGuiActorContext.current().yaw());
        variables.put("gliding_speed_value", Math.max(1.0F, state.speedValue));
        variables.put(
            "is_holding_right",
            state.rightHandItemStack != null && !state.rightHandItemStack.isEmpty() ? 1.0F : 0.0F
        );
        variables.put("is_holding_left", state.leftHandItemStack != null && !state.leftHandItemStack.isEmpty() ? 1.0F : 0.0F);
        variables.put("swim_amount", state.swimAmount);
        variables.put("leftarmswim_amount", state.swimAmount);
        variables.put("rightarmswim_amount", state.swimAmount);
        variables.put("bob_animation", 1.0F);
        variables.put("is_first_person", firstPerson ? 1.0F : 0.0F);
        variables.put("is_paperdoll", 0.0F);
        variables.put("map_face_icon", 0.0F);
        return variables;
    }

    /**
     * Makes a first-person frame visible to the submit callbacks while the Runnable runs. The
     * previous frame is restored in finally, so a nested call or an exception leaves the outer
     * value in place.
     */
    public static void submitFirstPerson(
        final float partialTick,
        final AvatarRenderState state,
        final FirstPersonHandsAndItemsRenderState items,
        final Runnable submission
    ) {
        final FirstPersonFrame previous = firstPersonFrame;
        try {
            firstPersonFrame = firstPersonFrame(state, items, partialTick);
            submission.run();
        } finally {
            firstPersonFrame = previous;
        }
    }

    /**
     * Samples the local player's first-person actor and packages what the submit methods need.
     * Returns null when the Java hand renderer handles the held items or no native appearance
     * applies.
     */
    private static FirstPersonFrame firstPersonFrame(
        final AvatarRenderState state,
        final FirstPersonHandsAndItemsRenderState items,
        final float partialTick
    ) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || BedrockFirstPersonItemRendering.usesJavaRenderer(items.mainHandItem, items.offHandItem, player.getUseItem())) {
            return null;
        }
        final Appearance appearance = firstPersonAppearance(state);
        if (appearance == null) return null;
        final BedrockActorAnimation.Playback source = firstPersonActor(appearance);
        // First person samples its own fork of the source playback, and a new fork is made only
        // when the source object changes.
        if (appearance.firstPersonSource != source) {
            appearance.firstPersonSource = source;
            appearance.firstPersonActor = source.fork();
        }
        final Map<String, Object> queries = new HashMap<>(actorQueries(player, state, partialTick));
        queries.put("is_first_person", true);
        queries.put("is_spectator", state.isSpectator);
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null) queries.putAll(geometry.queries());
        final boolean viewBobbing = Minecraft.getInstance().options.bobView().get();
        final Map<String, Float> variables = actorVariables(player, state, true);
        // Here bobbing follows the client's view bobbing option: 1 when it is on, 0 when it is
        // off.
        variables.put("bob_animation", viewBobbing ? 1.0F : 0.0F);
        final BedrockActorAnimation.Frame frame = BedrockFirstPersonInput.bind(
            new BedrockActorAnimation.Frame(queries, variables, Map.of("is_first_person", 1)),
            itemAnimation(player, items.mainHandItem, items.offHandItem),
            items.oldMainHandHeight,
            items.mainHandHeight,
            items.oldOffHandHeight,
            items.offHandHeight,
            partialTick
        );
        appearance.firstPersonActor.commands(BedrockActorState.animations(player.getUUID()));
        final Map<String, BedrockBoneAnimation.Transform> pose = appearance.firstPersonActor.sample(
            (System.nanoTime() - appearance.started) / 1_000_000_000.0F,
            frame.withParentSetup(BedrockPlayerAttachables.parentSetup(
                player, state, frame, true, items.mainHandItem, items.offHandItem
            )),
            false,
            null,
            null
        );
        // With view bobbing off, the camera rotation is zero.
        final BedrockFirstPersonCamera.Rotation camera = viewBobbing
            ? appearance.firstPersonCamera.sample(
                player.xRotO, player.getXRot(),
                player.yRotO, player.getYRot(),
                partialTick,
                System.nanoTime() / 1_000_000_000.0D
            )
            : BedrockFirstPersonCamera.Rotation.ZERO;
        final BedrockBoneAnimation.Vector scale = appearance.firstPersonActor.scale();
        final NativeActorMessage.Snapshot nativeState = BedrockActorState.state(player.getUUID());
        // With server controllers, first-person draws come from costumes; a null result falls back
        // to the skin's own models below.
        final HandSelection selection = appearance.serverControllers == null
            ? null
            : firstPersonCostumes(appearance, pose);
        final BedrockActorAnimation.Visibility visibility = selection == null
            ? appearance.firstPersonActor.visibility()
            : selection.visibility();
        // The skin's first-person models are built once per appearance, the body first and then
        // each animated layer, so the body is the first surface.
        if (geometry != null && appearance.firstPersonModels == null) {
            final List<FirstPersonSurface> surfaces = new ArrayList<>();
            surfaces.add(new FirstPersonSurface(
                BedrockGeometry.animatedModel(geometry.model(), geometry.meshes()),
                List.of(appearance.bodyId)
            ));
            for (final AnimatedSurface surface : appearance.surfaces) {
                surfaces.add(new FirstPersonSurface(
                    BedrockGeometry.animatedModel(surface.geometry().model(), surface.geometry().meshes()),
                    List.of(surface.texture())
                ));
            }
            appearance.firstPersonModels = List.copyOf(surfaces);
        }
        final List<FirstPersonSurface> draws = selection == null ? appearance.firstPersonModels : selection.surfaces();
        // Nothing native is drawn for an invisible player, an unspecified visibility or an empty
        // draw list.
        final boolean nativeDrawing = !state.isInvisible && visibility.specified() && draws != null && !draws.isEmpty();
        // Costume draws were already posed in firstPersonDraws, so only the skin's own models are
        // posed here.
        if (nativeDrawing && selection == null) for (final FirstPersonSurface surface : draws) {
            surface.model.pose(pose);
            surface.model.visibility(visibility);
        }
        final List<BedrockPlayerAttachables.Surface> attachables = nativeDrawing
            ? BedrockPlayerAttachables.firstPerson(
                player, state, partialTick, items.mainHandItem, items.offHandItem, frame
            )
            : List.of();
        // The root transform gets a fixed height of 1.62001 and the player scale divided by 16, so
        // a player at scale 1 uses 0.0625 per model pixel. It also gets the actor's scale and a
        // global transform from the death time and native state name.
        return new FirstPersonFrame(
            appearance.bodyId,
            visibility,
            camera,
            nativeDrawing ? draws : List.of(),
            attachables,
            nativeDrawing
                ? BedrockFirstPersonActor.root(
                1.62001F,
                player.getScale() / 16.0F,
                new Vector3f(scale.x(), scale.y(), scale.z()),
                false,
                BedrockFirstPersonActor.global(
                    player.deathTime,
                    partialTick,
                    nativeState == null ? "" : nativeState.name(),
                    player.getBbHeight()
                )
            )
                : null
        );
    }

    /**
     * Evaluates render controllers on the first-person playback and builds a draw for every
     * material group. Any geometry, material or texture that does not resolve, or any evaluation
     * error, returns null, so the caller uses the plain skin models. The finally block drops
     * cached first-person surfaces whose keys were not used, even when evaluation stops partway.
     */
    private static HandSelection firstPersonCostumes(
        final Appearance appearance,
        final Map<String, BedrockBoneAnimation.Transform> pose
    ) {
        final List<FirstPersonSurface> draws = new ArrayList<>();
        final Set<FirstPersonCostumeKey> active = new HashSet<>();
        final List<List<BedrockActorAnimation.PartVisibility>> controllers = new ArrayList<>();
        try {
            final BedrockPlayerControllers.Selection selection = appearance.firstPersonActor.renderControllers(
                appearance.serverControllers
            );
            for (final BedrockPlayerControllers.Surface surface : selection.surfaces()) {
                final BedrockActorAnimation.Visibility visibility = costumeVisibility(surface);
                controllers.add(visibility.controllers().getFirst());
                final BedrockGeometryModel geometry = appearance.serverPacks.getModels().entityModels()
                    .get(surface.geometry());
                final boolean skinModel = surface.geometry().equals("geometry.humanoid.custom")
                    || surface.geometry().equals("geometry.humanoid.customSlim");
                final Geometry original = geometry == null && skinModel ? geometry(appearance, true) : null;
                if (geometry == null && original == null) {
                    unresolvedCostume(appearance, "geometry", surface.geometry());
                    return null;
                }
                if (!firstPersonDraws(
                    appearance, surface, surface.geometry(),
                    geometry == null ? original.model() : geometry,
                    geometry == null ? original.meshes() : Map.of(),
                    null,
                    pose,
                    visibility,
                    draws,
                    active
                )) return null;
                if (!surface.nativeBody()) continue;
                for (final AnimatedSurface layer : appearance.surfaces) if (!firstPersonDraws(
                    appearance, surface, "skin:" + layer.texture(),
                    layer.geometry().model(), layer.geometry().meshes(), layer.texture(),
                    pose, visibility, draws, active
                )) return null;
            }
        } catch (final IOException | RuntimeException invalid) {
            if (!appearance.controllerError) LOGGER.warn("Could not evaluate first-person player render controllers", invalid);
            appearance.controllerError = true;
            return null;
        } finally {
            appearance.firstPersonCostumes.keySet().retainAll(active);
        }
        return new HandSelection(
            List.copyOf(draws),
            new BedrockActorAnimation.Visibility(true, List.copyOf(controllers))
        );
    }

    /**
     * Unlike the third-person path, an unknown material always fails here and there is no
     * plain-texture fallback. Surfaces are cached per controller, geometry identity, texture list
     * and bone set, and each call poses them and sets their material again.
     */
    private static boolean firstPersonDraws(
        final Appearance appearance, final BedrockPlayerControllers.Surface surface,
        final String identity, final BedrockGeometryModel geometry, final Map<String, JsonObject> meshes,
        final Identifier primary, final Map<String, BedrockBoneAnimation.Transform> pose,
        final BedrockActorAnimation.Visibility visibility,
        final List<FirstPersonSurface> draws, final Set<FirstPersonCostumeKey> active
    ) {
        for (final Map.Entry<String, Set<String>> group : BedrockGeometry.partitionMaterials(
            geometry, meshes, surface.materials()
        ).entrySet()) {
            final BedrockActorMaterialDefinitions.Material material = appearance.serverMaterials
                .material(group.getKey()).orElse(null);
            if (material == null) {
                unresolvedCostume(appearance, "material", group.getKey());
                return false;
            }
            final List<Identifier> bindings = costumeTextures(appearance, surface, material);
            if (bindings == null) return false;
            final List<Identifier> textures = new ArrayList<>(bindings);
            if (primary != null) textures.set(0, primary);
            final FirstPersonCostumeKey key = new FirstPersonCostumeKey(
                surface.controller(), identity, List.copyOf(textures), group.getValue()
            );
            active.add(key);
            final FirstPersonSurface draw = appearance.firstPersonCostumes.computeIfAbsent(key, k ->
                new FirstPersonSurface(
                    BedrockGeometry.animatedModel(geometry, meshes, group.getValue()),
                    List.copyOf(textures)
                )
            );
            prepareFirstPerson(draw, pose, visibility, costumeMaterial(surface, material));
            draws.add(draw);
        }
        return true;
    }

    /**
     * Applies the current pose, visibility and material to a cached surface; setting the material
     * can invalidate its render types.
     */
    private static void prepareFirstPerson(
        final FirstPersonSurface surface, final Map<String, BedrockBoneAnimation.Transform> pose,
        final BedrockActorAnimation.Visibility visibility, final SurfaceMaterial material
    ) {
        surface.model.pose(pose);
        surface.model.visibility(visibility);
        surface.material(material);
    }

    private record FirstPersonCostumeKey(
        String controller, String geometry, List<Identifier> textures, Set<String> bones
    ) {
    }

    private record HandSelection(
        List<FirstPersonSurface> surfaces, BedrockActorAnimation.Visibility visibility
    ) {
    }

    /**
     * Submits the first-person surfaces and attachables from the frame set by submitFirstPerson,
     * and does nothing outside that call. The first surface goes in order 0 and everything else in
     * order 1. Attachables deform with the first surface's bone matrices, and the pose stack push
     * is paired with a pop in finally.
     */
    public static void submitFirstPersonActor(
        final PoseStack poses,
        final SubmitNodeCollector collector,
        final int packedLight
    ) {
        final FirstPersonFrame frame = firstPersonFrame;
        if (frame == null || frame.surfaces.isEmpty()) return;
        poses.pushPose();
        try {
            poses.mulPose(frame.root);
            for (int index = 0; index < frame.surfaces.size(); index++) {
                final FirstPersonSurface surface = frame.surfaces.get(index);
                collector.order(index == 0 ? 0 : 1).submitModelPart(
                    surface.model.model().root(),
                    poses,
                    surface.material(),
                    BedrockActorRenderTypes.lightCoords(packedLight, surface.material.ignoreLighting()),
                    OverlayTexture.NO_OVERLAY,
                    null
                );
            }
            final BedrockAnimatedModel owner = frame.surfaces.getFirst().model;
            for (final BedrockPlayerAttachables.Surface surface : frame.attachables) {
                collector.order(1).submitModel(
                    surface.model(),
                    new BedrockPlayerAttachables.Draw(
                        owner.deformations(),
                        owner.boneMatrices(),
                        surface.bindings(),
                        surface.selection(),
                        surface.pose()
                    ),
                    poses,
                    surface.renderType(),
                    BedrockActorRenderTypes.lightCoords(packedLight, surface.selection().ignoreLighting()),
                    OverlayTexture.NO_OVERLAY,
                    0
                );
            }
        } finally {
            poses.popPose();
        }
    }

    /**
     * True when this frame draws an attachable in the hand's equipment slot; false outside a frame
     * or when nothing native is drawn.
     */
    public static boolean firstPersonItemSubmitted(final InteractionHand hand) {
        if (firstPersonFrame == null || firstPersonFrame.surfaces.isEmpty()) return false;
        final EquipmentSlot slot = hand == InteractionHand.MAIN_HAND
            ? EquipmentSlot.MAINHAND
            : EquipmentSlot.OFFHAND;
        return firstPersonFrame.attachables.stream()
            .anyMatch(surface -> surface.slot() == slot);
    }

    public static boolean firstPersonActorSubmitted() {
        return firstPersonFrame != null && !firstPersonFrame.surfaces.isEmpty();
    }

    /**
     * Camera pitch or yaw from the active frame; the fallback outside a frame.
     */
    public static float firstPersonRotation(final boolean pitch, final float fallback) {
        final FirstPersonFrame frame = firstPersonFrame;
        return frame == null ? fallback : pitch ? frame.camera.pitch() : frame.camera.yaw();
    }

    /**
     * Applies the Bedrock walking animation's view bobbing to the pose stack when the local player
     * provides it and has a native first-person appearance, and returns whether it did so.
     */
    public static boolean firstPersonBobbing(
        final AvatarRenderState state, final PoseStack poses, final float partialTick
    ) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (!(player instanceof BedrockWalkingAnimation.Provider walking)
            || firstPersonAppearance(state) == null) return false;
        final BedrockWalkingAnimation animation = walking.bedrockWalkingAnimation();
        poses.mulPose(animation.viewBobbing.matrix(animation.sample(partialTick), partialTick));
        return true;
    }

    /**
     * Null unless a native first-person appearance applies. Otherwise the near plane is 0.025, and
     * the field of view comes from the FOV effect setting, water fog, whether health is above 0,
     * and the death time.
     */
    public static FirstPersonProjection firstPersonProjection(
        final AvatarRenderState state, final FogType fog, final float partialTick
    ) {
        if (firstPersonAppearance(state) == null) return null;
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer player = client.player;
        final float fov = BedrockFirstPersonProjection.fieldOfView(
            client.options.fovEffectScale().get() > 0.0D,
            fog == FogType.WATER,
            player.getHealth() > 0.0F,
            player.deathTime,
            partialTick
        );
        return new FirstPersonProjection(0.025F, fov);
    }

    public record FirstPersonProjection(float nearPlane, float fieldOfView) {
    }

    /**
     * Same test as firstPersonAppearance, but it works from the player's own items and skin rather
     * than from a render state.
     */
    public static boolean hasNativeFirstPersonAppearance(final LocalPlayer player) {
        if (BedrockFirstPersonItemRendering.usesJavaRenderer(
            player.getMainHandItem(), player.getOffhandItem(), player.getUseItem()
        )) return false;
        final PlayerSkin skin = player.getSkin();
        return skin != null && skin.body() != null
            && firstPersonAppearance(player.getUUID(), skin.body().id()) != null;
    }

    /**
     * Checks the render state's body texture against the local player's appearance, and gives way
     * to the Java renderer for the items it handles.
     */
    private static Appearance firstPersonAppearance(final AvatarRenderState state) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (player == null || state == null || state.skin == null || state.skin.body() == null) return null;
        if (BedrockFirstPersonItemRendering.usesJavaRenderer(
            player.getMainHandItem(), player.getOffhandItem(), player.getUseItem()
        )) return null;
        return firstPersonAppearance(player.getUUID(), state.skin.body().id());
    }

    /**
     * Requires a first-person playback, and that the texture is this appearance's body, so a
     * different skin shown on the local player does not use it.
     */
    private static Appearance firstPersonAppearance(final UUID uuid, final Identifier texture) {
        final Appearance appearance = APPEARANCES.get(uuid);
        return firstPersonActor(appearance) == null || !texture.equals(appearance.bodyId)
            ? null
            : appearance;
    }

    /**
     * Outside a frame, or for another texture, the arm is shown and the sleeve follows hasSleeve.
     * Inside a frame both follow the frame's part visibility, and the sleeve still needs
     * hasSleeve.
     */
    static HandVisibility firstPersonHand(
        final Identifier texture, final boolean right, final boolean hasSleeve
    ) {
        final FirstPersonFrame frame = firstPersonFrame;
        if (frame == null || !frame.texture.equals(texture)) return new HandVisibility(true, hasSleeve);
        return new HandVisibility(
            frame.visibility.visible(right ? "rightArm" : "leftArm"),
            hasSleeve && frame.visibility.visible(right ? "rightSleeve" : "leftSleeve")
        );
    }

    record HandVisibility(boolean arm, boolean sleeve) {
    }

    /**
     * A first-person model with its bound textures, plus a render type cached per nether lighting
     * mode.
     */
    private static final class FirstPersonSurface {

        private final BedrockAnimatedModel model;
        private final List<Identifier> textures;
        private final Map<Boolean, RenderType> materials = new HashMap<>();
        private SurfaceMaterial material = SurfaceMaterial.DEFAULT;

        private FirstPersonSurface(final BedrockAnimatedModel model, final List<Identifier> textures) {
            this.model = model;
            this.textures = List.copyOf(textures);
        }

        /**
         * A different material empties both cached render types, so the next material() call
         * rebuilds one.
         */
        private void material(final SurfaceMaterial material) {
            if (!this.material.equals(material)) materials.clear();
            this.material = material;
        }

        /**
         * The cache key is the current nether lighting flag, so at most two render types exist per
         * material.
         */
        private RenderType material() {
            return materials.computeIfAbsent(BedrockActorRenderTypes.usesNetherLighting(), nether ->
                BedrockActorRenderTypes.create(
                    textures, material.material(), material.ignoreLighting(), material.multiplier(),
                    material.uv(), nether
                )
            );
        }
    }

    /**
     * Material, lighting and UV inputs for building an actor render type; records compare by
     * value, so equal inputs reuse caches.
     */
    private record SurfaceMaterial(
        BedrockActorMaterialDefinitions.Material material,
        boolean ignoreLighting,
        float multiplier,
        BedrockActorUvTransform uv
    ) {
        /**
         * Cutout, lit, with light multiplier 1 and no UV transform; used until a costume sets a
         * material.
         */
        private static final SurfaceMaterial DEFAULT =
            new SurfaceMaterial(BedrockActorMaterialDefinitions.Material.CUTOUT, false, 1.0F, BedrockActorUvTransform.IDENTITY);
    }

    /**
     * Everything the first-person submit calls read for one frame: the body texture it applies to,
     * part visibility, camera rotation, draws, attachables and root transform.
     */
    private record FirstPersonFrame(
        Identifier texture,
        BedrockActorAnimation.Visibility visibility,
        BedrockFirstPersonCamera.Rotation camera,
        List<FirstPersonSurface> surfaces,
        List<BedrockPlayerAttachables.Surface> attachables,
        Matrix4f root
    ) {
    }

    /**
     * Geometry queries for the state's appearance; empty when there is no appearance or no
     * geometry.
     */
    static Map<String, Object> geometryQueries(final AvatarRenderState state) {
        final Geometry geometry = geometry(appearance(state.skin), true);
        return geometry == null ? Map.of() : geometry.queries();
    }

    /**
     * Overrides the render pitch for players with native actor state and interpolates along the
     * shorter arc. Example: previous pitch 170, current -170 and partial tick 0.5 give a wrapped
     * difference of 20 and a pitch of 180, not 0.
     */
    public static void extractPitch(
        final Avatar entity, final AvatarRenderState state, final float partialTick
    ) {
        if (BedrockActorState.state(entity.getUUID()) == null) return;
        // A BedrockPlayerPitch interpolation supplies its own previous pitch; otherwise the
        // entity's xRotO is used.
        final float previousPitch = entity.getInterpolation() instanceof BedrockPlayerPitch history
            ? history.previousPitch()
            : entity.xRotO;
        state.xRot = previousPitch + partialTick * wrapAngle(entity.getXRot() - previousPitch);
    }

    /**
     * Maps an angle into [-180, 180). Java's remainder keeps the sign, so negatives get an extra
     * 360: 190 gives 10 and then -170, and -190 gives -10, then 350, then 170.
     */
    private static float wrapAngle(final float angle) {
        final float wrapped = (angle + 180.0F) % 360.0F;
        return (wrapped < 0.0F ? wrapped + 360.0F : wrapped) - 180.0F;
    }

    /**
     * NaN input, which wrapAngle passes through, becomes -85; anything else is clamped to [-85,
     * 85], so 120 gives 85 and -30 stays -30.
     */
    static float targetYaw(final float relativeYaw) {
        final float wrapped = wrapAngle(relativeYaw);
        return Float.isNaN(wrapped) ? -85.0F : Math.clamp(wrapped, -85.0F, 85.0F);
    }

    /**
     * Collects the query values read by actor animations for one entity and frame: native server
     * state, equipment and vehicle, movement, rotations, item animation and slot queries.
     * spellcolor and position_delta are functions evaluated when the animation asks for them. The
     * returned map is immutable.
     */
    static Map<String, Object> actorQueries(
        final Avatar entity, final AvatarRenderState state, final float partialTick
    ) {
        final Map<String, Object> queries = new HashMap<>();
        final UUID actorId = entity.getUUID();
        final NativeActorMessage.Snapshot actorState = BedrockActorState.state(actorId);
        queries.putAll(BedrockActorQueries.nativeState(actorState));
        queries.putAll(BedrockActorQueries.equipmentAndVehicle(entity));
        queries.put("is_emoting", BedrockActorQueries.isEmoting(actorId, actorState));
        if (BedrockGuiActorContext.current() != null) queries.put("is_in_ui", true);
        // Life time in seconds, so 30 ticks give 1.5.
        queries.put("life_time", state.ageInTicks / 20.0F);
        queries.put("frame_alpha", partialTick);
        queries.put("is_alive", entity.isAlive());
        final UUID owner = BedrockActorState.lifetime(actorId);
        queries.put(
            "spellcolor",
            (BedrockActorAnimation.Query) values -> BedrockActorState.spellColor(actorId, owner)
        );
        queries.put("is_on_ground", entity.onGround());
        queries.put("is_in_water", entity.isInWater());
        queries.put("ground_speed", BedrockActorQueries.groundSpeed(entity.getDeltaMovement()));
        queries.put("is_sneaking", state.isCrouching);
        queries.put("is_sleeping", entity.isSleeping());
        queries.put("is_riding", state.isPassenger);
        queries.put("is_swimming", state.isVisuallySwimming);
        queries.put("is_gliding", state.isFallFlying);
        queries.put("is_charging", BedrockActorState.isCharging(entity.getUUID()));
        queries.put("blocking", BedrockActorState.isBlocking(entity.getUUID(), entity.isBlocking()));
        queries.put("shield_blocking_bob", BedrockActorState.shieldBlockingBob(entity.getUUID(), partialTick));
        queries.put("target_x_rotation", state.xRot);
        queries.put("head_x_rotation", BedrockPlayerQueries.headPitch(state.xRot));
        queries.put("target_y_rotation", BedrockGuiActorContext.current() == null
            ? targetYaw(state.yRot)
            : BedrockGuiActorContext.current().yaw());
        queries.put("body_y_rotation", state.bodyRot);
        queries.put("walk_distance", entity instanceof BedrockWalkingAnimation.Provider walking
            ? walking.bedrockWalkingAnimation().sample(partialTick)
            : 0.0F);
        queries.put("modified_distance_moved", state.walkAnimationPos);
        queries.put("modified_move_speed", state.walkAnimationSpeed);
        queries.put("sleep_rotation", state.bedOrientation == null ? 0.0F : state.bedOrientation.toYRot());
        // capeFlap is scaled into 0 to 1: 16 gives 0.5, and anything from 32 up gives 1.
        queries.put("cape_flap_amount", Math.clamp(state.capeFlap / 32.0F, 0.0F, 1.0F));
        // The main arm decides which rendered stack counts as the main hand, so for a left-handed
        // player the left-hand stack is the main item.
        final boolean mainRight = entity.getMainArm() == HumanoidArm.RIGHT;
        queries.putAll(itemAnimation(
            entity,
            mainRight ? state.rightHandItemStack : state.leftHandItemStack,
            mainRight ? state.leftHandItemStack : state.rightHandItemStack
        ).queries());
        queries.putAll(BedrockItemAnimation.equipmentQueries(Map.of(
            "slot.weapon.mainhand", item(entity.getMainHandItem(), entity),
            "slot.weapon.offhand", item(entity.getOffhandItem(), entity),
            "slot.armor.head", item(entity.getItemBySlot(EquipmentSlot.HEAD), entity),
            "slot.armor.chest", item(entity.getItemBySlot(EquipmentSlot.CHEST), entity),
            "slot.armor.legs", item(entity.getItemBySlot(EquipmentSlot.LEGS), entity),
            "slot.armor.feet", item(entity.getItemBySlot(EquipmentSlot.FEET), entity),
            "slot.armor.body", item(entity.getItemBySlot(EquipmentSlot.BODY), entity)
        )));
        queries.put("is_using_item", entity.isUsingItem());
        // The movement since the last tick is captured now. The query takes an axis index 0, 1 or
        // 2, uses 0 when called without an argument, and returns 0 for any other index.
        final double deltaX = entity.getX() - entity.xo;
        final double deltaY = entity.getY() - entity.yo;
        final double deltaZ = entity.getZ() - entity.zo;
        queries.put("position_delta", (BedrockActorAnimation.Query) arguments -> switch (
            arguments.isEmpty() ? 0 : ((Number) arguments.getFirst()).intValue()
        ) {
            case 0 -> deltaX;
            case 1 -> deltaY;
            case 2 -> deltaZ;
            default -> 0.0D;
        });
        return Map.copyOf(queries);
    }

    /**
     * Plays sound and particle cues from a pose at locator positions. The locator model is built
     * lazily from the geometry and, once it exists, is posed on every call even without cues, so
     * attached particles keep following the bones.
     */
    private static void playEffects(
        final Appearance appearance,
        final Avatar entity,
        final AvatarRenderState state,
        final Map<String, BedrockBoneAnimation.Transform> pose,
        final List<BedrockActorAnimation.SoundCue> sounds,
        final List<BedrockActorAnimation.ParticleCue> particles
    ) {
        if (appearance == null) return;
        if (sounds.isEmpty() && particles.isEmpty() && appearance.soundModel == null) return;
        final Geometry geometry = geometry(appearance, true);
        if (geometry != null && appearance.soundModel == null) {
            appearance.soundModel = BedrockGeometry.animatedModel(geometry.model(), geometry.meshes());
        }
        if (appearance.soundModel != null) appearance.soundModel.pose(pose);
        for (final BedrockActorAnimation.SoundCue sound : sounds) {
            sound.play(effectPosition(appearance, geometry, entity, state.bodyRot, sound.locator()));
        }
        final Level world = entity.level();
        final UUID registryOwner = BedrockActorState.lifetime(entity.getUUID());
        for (final BedrockActorAnimation.ParticleCue particle : particles) {
            // Attached particles get a supplier that yields null once the world changes, once the
            // entity is removed without a lifetime owner, or once the owner recorded now no longer
            // matches.
            if (particle.attached()) particle.play(
                Vec3.ZERO, () -> Minecraft.getInstance().level == world
                    && (!entity.isRemoved() || registryOwner != null)
                    && (registryOwner == null || registryOwner.equals(
                    BedrockActorState.lifetime(entity.getUUID())
                ))
                    ? particleAttachment(appearance, geometry, entity, particle.locator())
                    : null
            );
            else {
                final Vec3 position = effectPosition(appearance, geometry, entity, state.bodyRot, particle.locator());
                particle.play(position, null);
            }
        }
    }

    /**
     * Computes where an attached particle sits this frame from the entity's interpolated position
     * and body yaw and the locator's world matrix. A removed entity gets a registry attachment
     * built from its last old and current positions instead.
     */
    private static BedrockParticleAttachment particleAttachment(
        final Appearance appearance, final Geometry geometry,
        final Avatar entity, final String name
    ) {
        final float partialTick = Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false);
        final float yaw = Mth.rotLerp(partialTick, entity.yBodyRotO, entity.yBodyRot);
        final Vec3 position = entity.getPosition(partialTick);
        final BedrockModelLocators.Locator locator = geometry == null ? null : geometry.locators().get(name);
        final Matrix4f world = locator == null || appearance.soundModel == null
            ? null
            : appearance.soundModel.worldLocator(locator, position, yaw);
        if (entity.isRemoved()) return BedrockParticleAttachment.registry(
            new Vec3(entity.xo, entity.yo, entity.zo),
            entity.position(),
            entity.yBodyRotO,
            entity.yBodyRot,
            partialTick,
            world
        );
        return new BedrockParticleAttachment(
            position,
            yaw,
            world,
            entity.getBoundingBox(),
            BedrockActorQueries.sample(entity, BedrockActorState.state(entity.getUUID()), appearance.particleQueries)
        );
    }

    /**
     * Converts a locator from model pixels to a world position: x is negated, y is measured down
     * from 24, the result is divided by 16 and rotated by 180 minus the body yaw. Example: locator
     * (8, 8, 0) with body yaw 180 becomes (-0.5, 1, 0) added to the entity position. Without a
     * locator the entity position is returned unchanged.
     */
    private static Vec3 effectPosition(
        final Appearance appearance,
        final Geometry geometry,
        final Avatar entity,
        final float bodyRot,
        final String name
    ) {
        Vec3 position = entity.position();
        final BedrockModelLocators.Locator locator = geometry == null ? null : geometry.locators().get(name);
        final Vector3f local = locator == null || appearance.soundModel == null
            ? null
            : appearance.soundModel.locator(locator);
        if (local != null) {
            local.set(-local.x, 24.0F - local.y, local.z)
                .div(16.0F)
                .rotateY((float) Math.toRadians(180.0F - bodyRot));
            position = position.add(local.x, local.y, local.z);
        }
        return position;
    }

    /**
     * Only trident, spyglass, horn and brush uses get their own action; every other use animation
     * maps to OTHER.
     */
    private static BedrockItemAnimation.Action action(final ItemUseAnimation animation) {
        return switch (animation) {
            case TRIDENT -> BedrockItemAnimation.Action.TRIDENT;
            case SPYGLASS -> BedrockItemAnimation.Action.SPYGLASS;
            case TOOT_HORN -> BedrockItemAnimation.Action.GOAT_HORN;
            case BRUSH -> BedrockItemAnimation.Action.BRUSH;
            default -> BedrockItemAnimation.Action.OTHER;
        };
    }

    /**
     * Null or empty stacks become Item.EMPTY. Other stacks combine the custom-data metadata with
     * the registry path, use duration and crossbow charge.
     */
    private static BedrockItemAnimation.Item item(final ItemStack stack, final Avatar entity) {
        if (stack == null || stack.isEmpty()) return BedrockItemAnimation.Item.EMPTY;
        final BedrockItemMetadata metadata = BedrockItemMetadata.get(stack.get(DataComponents.CUSTOM_DATA));
        return BedrockItemAnimation.Item.fromIdentifiers(
            metadata.identifier(),
            BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath(),
            stack.getUseDuration(entity),
            CrossbowItem.isCharged(stack),
            metadata.animation()
        );
    }

    /**
     * Pairs the entity's real hand items with the stacks actually rendered in each hand.
     */
    private static BedrockItemAnimation itemAnimation(
        final Avatar entity,
        final ItemStack renderedMainHand,
        final ItemStack renderedOffHand
    ) {
        return new BedrockItemAnimation(
            item(entity.getMainHandItem(), entity),
            item(entity.getOffhandItem(), entity),
            item(renderedMainHand, entity),
            item(renderedOffHand, entity),
            remainingUseTicks(entity)
        );
    }

    /**
     * Remaining use ticks as BedrockItemAnimation counts them, from the item's maximum, its use
     * duration and the entity's own counter.
     */
    private static int remainingUseTicks(final Avatar entity) {
        final ItemStack active = entity.getUseItem();
        return BedrockItemAnimation.remainingTicks(
            item(active, entity).maxUseTicks(),
            active.getUseDuration(entity),
            entity.getUseItemRemainingTicks(),
            entity.isUsingItem()
        );
    }

    /**
     * Same as renderer(UUID) but found through the body texture. Whenever a renderer is returned,
     * it also advances each animated layer texture to the current time in seconds, which is ticks
     * divided by 20.
     */
    public static AvatarRenderer<?> renderer(final PlayerSkin skin, final float ageInTicks) {
        if (skin == null || skin.body() == null) return null;
        final UUID playerUuid = PLAYER_BY_TEXTURE.get(skin.body().id());
        if (playerUuid == null) return null;
        final AvatarRenderer<?> renderer = renderer(playerUuid);
        final Appearance appearance = APPEARANCES.get(playerUuid);
        if (renderer != null) for (final AnimatedSurface surface : appearance.surfaces) {
            surface.animation().update(surface.texture(), ageInTicks / 20.0F);
        }
        return renderer;
    }

    /**
     * Builds the posed model shown in skin previews for the appearance with this body texture. The
     * actor is sampled as a paperdoll on its own fork. An animation from Preview.play replaces
     * that pose while it returns bones and is dropped once it reports stopped. Visibility follows
     * the preview fork, or is unspecified when there is no fork.
     */
    public static Model.Simple previewModel(final Identifier texture) {
        final UUID id = PLAYER_BY_TEXTURE.get(texture);
        final Appearance appearance = id == null ? null : APPEARANCES.get(id);
        final BedrockActorAnimation.Playback actor = actor(appearance);
        final Geometry geometry = geometry(appearance, actor != null || appearance != null && appearance.playback != null);
        if (appearance == null || geometry == null) return null;
        if (appearance.previewModel == null) {
            appearance.previewModel = BedrockGeometry.animatedModel(geometry.model(), geometry.meshes());
        }
        // Reset on every call, so an old pose does not survive once the actor and playback are
        // gone.
        appearance.previewPose = Map.of();
        if (actor != null) {
            if (appearance.previewSource != actor) {
                appearance.previewSource = actor;
                appearance.previewActor = actor.fork();
            }
            final Map<String, Float> variables = Map.of(
                "is_paperdoll", 1.0F,
                "is_first_person", 0.0F,
                "map_face_icon", 0.0F,
                "gliding_speed_value", 1.0F
            );
            appearance.previewPose = appearance.previewActor.sample(
                (System.nanoTime() - appearance.started) / 1_000_000_000.0F,
                new BedrockActorAnimation.Frame(previewQueries(geometry), variables)
            );
        }
        // Elapsed time is measured from when Preview.play started the animation, not from the
        // appearance's creation.
        if (appearance.playback != null) {
            final PreviewPlayback playback = appearance.playback;
            final float elapsed = (System.nanoTime() - playback.started()) / 1_000_000_000.0F;
            final Map<String, BedrockBoneAnimation.Transform> pose = playback.sample().sample(elapsed, Map.of());
            if (playback.sample().stopped()) appearance.playback = null;
            else if (!pose.isEmpty()) appearance.previewPose = pose;
        }
        appearance.previewModel.pose(appearance.previewPose);
        appearance.previewModel.visibility(
            appearance.previewActor == null ? BedrockActorAnimation.Visibility.UNSPECIFIED : appearance.previewActor.visibility()
        );
        return appearance.previewModel.model();
    }

    /**
     * Preview queries are the geometry's queries plus is_alive and the current partial tick as
     * frame_alpha.
     */
    private static Map<String, Object> previewQueries(final Geometry geometry) {
        final Map<String, Object> queries = new HashMap<>(geometry.queries());
        queries.put("is_alive", true);
        queries.put("frame_alpha", Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(false));
        return Map.copyOf(queries);
    }

    /**
     * Returns preview models for the animated layers, built once per appearance. Their textures
     * advance by wall-clock time since the appearance was created, and they take the pose left by
     * the last previewModel call.
     */
    public static List<PreviewSurface> previewSurfaces(final Identifier texture) {
        final UUID id = PLAYER_BY_TEXTURE.get(texture);
        final Appearance appearance = id == null ? null : APPEARANCES.get(id);
        if (appearance == null || appearance.surfaces.isEmpty()) return List.of();
        if (appearance.previewSurfaces == null) {
            appearance.previewSurfaces = appearance.surfaces.stream()
                .map(source -> new PreviewSurface(
                    BedrockGeometry.animatedModel(source.geometry().model(), source.geometry().meshes()),
                    source.texture()
                ))
                .toList();
        }
        final float lifeTime = (System.nanoTime() - appearance.started) / 1_000_000_000.0F;
        for (final AnimatedSurface surface : appearance.surfaces) {
            surface.animation().update(surface.texture(), lifeTime);
        }
        for (final PreviewSurface surface : appearance.previewSurfaces) {
            surface.animatedModel().pose(appearance.previewPose);
        }
        return appearance.previewSurfaces;
    }

    /**
     * A preview layer model with the texture it draws with.
     */
    public record PreviewSurface(BedrockAnimatedModel animatedModel, Identifier texture) {

        public Model.Simple model() {
            return animatedModel.model();
        }
    }

    /**
     * A played preview animation with its sampler and start time in nanoseconds.
     */
    private record PreviewPlayback(
        BedrockBoneAnimation animation,
        BedrockBoneAnimation.Playback sample,
        long started
    ) {
    }

    /**
     * Called with a new entity renderer context: clears actor resources and attachables, stores a
     * wrapped context, and raises the epoch so every cached renderer is rebuilt on next use.
     */
    public static void rendererContext(final EntityRendererProvider.Context context) {
        BedrockActorResources.clear();
        final Minecraft client = Minecraft.getInstance();
        rendererContext = BedrockPlayerLayerModels.context(
            context,
            client.getAtlasManager(),
            client.getPalettedTextureManager()
        );
        rendererEpoch++;
        BedrockPlayerAttachables.clear();
    }

    /**
     * Resets all session state: releases every appearance's textures, empties both maps and the
     * assembler, and drops the cached server resources.
     */
    public static void clear() {
        BedrockActorResources.clear();
        BedrockPlayerAttachables.clear();
        APPEARANCES.values().forEach(BedrockPlayerSkins::release);
        APPEARANCES.clear();
        PLAYER_BY_TEXTURE.clear();
        BedrockItemMetadata.clear();
        SKIN_ASSEMBLER.clear();
        skinConnection = null;
        cachedServerPacks = null;
        cachedServerResources = null;
    }

    /**
     * Releases the body, the head when it is separate, the cape, each layer texture, and all
     * costume textures with their caches.
     */
    private static void release(final Appearance appearance) {
        final TextureManager textureManager = Minecraft.getInstance().getTextureManager();
        textureManager.release(appearance.bodyId);
        if (!appearance.headId.equals(appearance.bodyId)) textureManager.release(appearance.headId);
        if (appearance.capeId != null) textureManager.release(appearance.capeId);
        for (final AnimatedSurface surface : appearance.surfaces) textureManager.release(surface.texture());
        appearance.releaseServerTextures();
    }

    /**
     * For example, kind body gives viafabricplus-bedrock:skins/<uuid>/body; the UUID keeps each
     * player's textures apart.
     */
    private static Identifier textureId(final UUID playerUuid, final String kind) {
        return Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "skins/" + playerUuid + "/" + kind);
    }

    /**
     * Accepts only a non-null image with each side from 1 to MAX_TEXTURE_DIMENSION.
     */
    private static boolean supportedImage(final BufferedImage image) {
        return image != null && image.getWidth() > 0 && image.getHeight() > 0
            && image.getWidth() <= MAX_TEXTURE_DIMENSION && image.getHeight() <= MAX_TEXTURE_DIMENSION;
    }

    /**
     * Copies a BufferedImage pixel by pixel into a new NativeImage and registers it as a dynamic
     * texture under the id.
     */
    private static void register(final Identifier id, final BufferedImage image) {
        final NativeImage nativeImage = new NativeImage(image.getWidth(), image.getHeight(), false);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                final int argb = image.getRGB(x, y);
                // getRGB returns ARGB while setPixelABGR takes ABGR, so red and blue swap and
                // alpha and green stay: 0xFF112233 becomes 0xFF332211.
                final int abgr = (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
                nativeImage.setPixelABGR(x, y, abgr);
            }
        }
        Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, nativeImage));
    }

    /**
     * Name bound to the default slot of the skin's resource patch.
     */
    private static String geometryName(final SkinData skin) {
        return geometryName(skin.skinResourcePatch(), "default");
    }

    /**
     * Reads the string at geometry.<binding> in a resource patch. A missing or non-string value,
     * or any runtime failure while parsing, including an absent geometry object, gives an empty
     * string.
     */
    static String geometryName(final String resourcePatch, final String binding) {
        try {
            final JsonObject geometry = com.viaversion.viaversion.libs.gson.JsonParser.parseString(resourcePatch)
                .getAsJsonObject()
                .getAsJsonObject("geometry");
            final JsonElement name = geometry.get(binding);
            return name != null && name.isJsonPrimitive() && name.getAsJsonPrimitive().isString()
                ? name.getAsString()
                : "";
        } catch (final RuntimeException e) {
            return "";
        }
    }

    /**
     * Persona skins bind three layer types from the patch's animated_face, animated_32x32 and
     * animated_128x128 names; classic skins only use the default name.
     */
    private static Geometry geometry(final SkinData skin) {
        final String name = geometryName(skin);
        if (skin.persona()) return personaGeometry(
            name,
            Map.of(
                1, geometryName(skin.skinResourcePatch(), "animated_face"),
                2, geometryName(skin.skinResourcePatch(), "animated_32x32"),
                3, geometryName(skin.skinResourcePatch(), "animated_128x128")
            ),
            skin.geometryData(),
            skin.skinData(),
            skin.animations()
        );
        return classicGeometry(name, skin.geometryData());
    }

    /**
     * Parses classic geometry JSON and picks the model named name, or the first model when none
     * matches. Blank data, JSON null and an empty model list give null, and parse errors are
     * logged and give null.
     */
    static Geometry classicGeometry(final String name, final String geometryData) {
        if (geometryData == null || geometryData.isBlank()) return null;
        try {
            final JsonElement parsed = com.viaversion.viaversion.libs.gson.JsonParser.parseString(geometryData);
            if (parsed.isJsonNull()) return null;
            final JsonObject data = parsed.getAsJsonObject();
            final List<BedrockGeometryModel> models = BedrockGeometryModel.fromJson(data);
            final BedrockGeometryModel model = models.stream()
                .filter(value -> value.getIdentifier().equals(name))
                .findFirst()
                .orElseGet(() -> models.isEmpty() ? null : models.getFirst());
            return model == null ? null : new Geometry(
                model,
                Map.of(),
                List.of(),
                BedrockModelLocators.read(data, model.getIdentifier()),
                BedrockGeometryQueries.of(
                    model,
                    BedrockModelLocators.nativeOffsets(data, model.getIdentifier())
                )
            );
        } catch (final RuntimeException e) {
            LOGGER.warn("Failed to parse Bedrock player geometry", e);
            return null;
        }
    }

    /**
     * Face-only form: only type 1 is bound, so types 2 and 3 fall back to prefix matching.
     */
    static Geometry personaGeometry(
        final String name,
        final String faceName,
        final String geometryData,
        final BufferedImage skinImage,
        final List<SkinData.AnimationData> animations
    ) {
        return personaGeometry(name, Map.of(1, faceName), geometryData, skinImage, animations);
    }

    /**
     * Checks and parses a persona skin: exactly one body model named name, plus at most one
     * animated model and one animation for each type from 1 to 3. Breaking any rule gives null.
     * That covers blank inputs, an unsupported image, zero or more than 64 models, duplicates, an
     * animated model without an animation, a bound model that is missing, an uncovered body part,
     * and a texture size that differs from the skin image. Parsing errors are logged and also give
     * null.
     */
    static Geometry personaGeometry(
        final String name,
        final Map<Integer, String> bindings,
        final String geometryData,
        final BufferedImage skinImage,
        final List<SkinData.AnimationData> animations
    ) {
        if (name.isBlank() || geometryData == null || geometryData.isBlank() || !supportedImage(skinImage)) return null;
        try {
            final JsonObject data = com.viaversion.viaversion.libs.gson.JsonParser.parseString(geometryData).getAsJsonObject();
            final JsonArray models = data.getAsJsonArray("minecraft:geometry");
            if (models == null || models.isEmpty() || models.size() > MAX_PERSONA_MODELS) return null;
            JsonObject body = null;
            final Map<Integer, JsonObject> animatedModels = new HashMap<>();
            for (final JsonElement entry : models) {
                final JsonObject model = entry.getAsJsonObject();
                final String identifier = model.getAsJsonObject("description").get("identifier").getAsString();
                if (!name.equals(identifier)) {
                    for (int type = 1; type <= 3; type++) {
                        final String binding = bindings.get(type);
                        final String prefix = switch (type) {
                            case 1 -> "geometry.animated_face_";
                            case 2 -> "geometry.animated_32x32_";
                            default -> "geometry.animated_128x128_";
                        };
                        // Without a binding for the type, or with an empty face binding, any
                        // identifier with the type's prefix is selected; otherwise only the exact
                        // bound name is.
                        final boolean selected = binding == null || type == 1 && binding.isEmpty()
                            ? identifier.startsWith(prefix)
                            : binding.equals(identifier);
                        if (selected && animatedModels.put(type, model.deepCopy()) != null) return null;
                    }
                    continue;
                }
                // A second model carrying the body name rejects the skin.
                if (body != null) return null;
                body = model.deepCopy();
            }
            if (body == null) return null;
            final Map<Integer, SkinData.AnimationData> animationByType = new HashMap<>();
            for (final SkinData.AnimationData animation : animations) {
                // Animations of unknown types are ignored; a second animation of the same type is rejected.
                if (animation.type() >= 1 && animation.type() <= 3
                    && animationByType.put(animation.type(), animation) != null) return null;
            }
            final Map<String, Boolean> coverage = new HashMap<>();
            final Map<String, JsonObject> bodyMeshes = normalizePersonaModel(body, coverage);
            final List<Surface> surfaces = new ArrayList<>();
            for (int type = 1; type <= 3; type++) {
                final JsonObject model = animatedModels.get(type);
                final SkinData.AnimationData typedAnimation = animationByType.get(type);
                if (model == null) {
                    // A missing layer model is allowed unless a face animation exists for it or a
                    // name was bound for that type.
                    if (type == 1 && typedAnimation != null
                        || !bindings.getOrDefault(type, "").isEmpty()) return null;
                    continue;
                }
                if (typedAnimation == null) return null;
                // Geometry is normalized against its animation before the meshes are extracted and
                // the model is parsed.
                BedrockSkinAnimation.normalizeGeometry(model, typedAnimation);
                final Map<String, JsonObject> meshes = normalizePersonaModel(model, coverage);
                final BedrockGeometryModel parsed = parsePersonaModel(model);
                // These two constructions only check that the layer is usable; an exception from
                // them lands in the catch below.
                new BedrockSkinAnimation(typedAnimation, parsed);
                BedrockGeometry.playerModel(parsed, false, meshes);
                surfaces.add(new Surface(parsed, Map.copyOf(meshes), typedAnimation));
            }
            // Each of the six parts needs a bone with cubes or a mesh, counted through ancestors,
            // somewhere across the body and all layers.
            for (final String part : List.of("head", "body", "rightarm", "leftarm", "rightleg", "leftleg")) {
                if (!coverage.getOrDefault(part, false)) return null;
            }
            final BedrockGeometryModel parsedBody = parsePersonaModel(body);
            // The body's declared texture size must equal the skin image exactly, e.g. a 128x128
            // body with a 64x64 image is rejected.
            if (parsedBody.getTextureSize().getX() != skinImage.getWidth()
                || parsedBody.getTextureSize().getY() != skinImage.getHeight()) return null;
            BedrockGeometry.playerModel(parsedBody, false, bodyMeshes);
            return new Geometry(parsedBody, Map.copyOf(bodyMeshes), List.copyOf(surfaces),
                BedrockModelLocators.model(body),
                BedrockGeometryQueries.of(
                    parsedBody,
                    BedrockModelLocators.nativeOffsets(body)
                ));
        } catch (final RuntimeException e) {
            LOGGER.warn("Failed to parse Bedrock persona geometry", e);
            return null;
        }
    }

    /**
     * Fills default pivots and rotations into a model in place, returns its poly_mesh objects by
     * bone name, and records body part coverage. Coverage keys are bone names lowercased with
     * underscores removed, marked for the bone and for every ancestor. For example, a cube-bearing
     * bone whose parent is Right_Arm marks rightarm true. The ancestor walk is capped by the bone
     * count, so a parent cycle still ends.
     */
    private static Map<String, JsonObject> normalizePersonaModel(
        final JsonObject model,
        final Map<String, Boolean> surfaces
    ) {
        final Map<String, JsonObject> meshes = new HashMap<>();
        final Map<String, JsonObject> bones = new HashMap<>();
        for (final JsonElement entry : model.getAsJsonArray("bones")) {
            final JsonObject bone = entry.getAsJsonObject();
            bones.put(bone.get("name").getAsString(), bone);
        }
        for (final JsonElement entry : model.getAsJsonArray("bones")) {
            final JsonObject bone = entry.getAsJsonObject();
            final String boneName = bone.get("name").getAsString();
            if (!bone.has("pivot")) bone.add("pivot", zeroVector());
            if (!bone.has("rotation")) bone.add("rotation", zeroVector());
            if (bone.has("poly_mesh")) meshes.put(boneName, bone.getAsJsonObject("poly_mesh"));
            if (bone.has("cubes")) for (final JsonElement cubeEntry : bone.getAsJsonArray("cubes")) {
                final JsonObject cube = cubeEntry.getAsJsonObject();
                // Each cube gets its own copy of the bone pivot, so later edits to one array do
                // not change the other.
                if (!cube.has("pivot")) cube.add("pivot", bone.getAsJsonArray("pivot").deepCopy());
                if (!cube.has("rotation")) cube.add("rotation", zeroVector());
            }
            final boolean hasSurface = bone.has("poly_mesh")
                || bone.has("cubes") && !bone.getAsJsonArray("cubes").isEmpty();
            JsonObject ancestor = bone;
            for (int depth = 0; ancestor != null && depth <= bones.size(); depth++) {
                final String part = ancestor.get("name").getAsString().toLowerCase(Locale.ROOT).replace("_", "");
                // Logical or means one bone with a surface is enough to mark a part, whatever
                // order the bones come in.
                surfaces.merge(part, hasSurface, Boolean::logicalOr);
                ancestor = ancestor.has("parent") ? bones.get(ancestor.get("parent").getAsString()) : null;
            }
        }
        return meshes;
    }

    /**
     * Wraps a single model in a minecraft:geometry array so the shared parser can read it, and
     * returns the one model it yields.
     */
    private static BedrockGeometryModel parsePersonaModel(final JsonObject model) {
        final JsonObject normalized = new JsonObject();
        final JsonArray selected = new JsonArray();
        selected.add(model);
        normalized.add("minecraft:geometry", selected);
        return BedrockGeometryModel.fromJson(normalized).getFirst();
    }

    /**
     * A new array on each call, because JsonArray is mutable and every bone or cube needs its own.
     */
    private static JsonArray zeroVector() {
        final JsonArray vector = new JsonArray();
        vector.add(0);
        vector.add(0);
        vector.add(0);
        return vector;
    }

    /**
     * Parsed skin geometry: the main model, its poly meshes by bone name, the animated layer
     * surfaces, locators and animation queries.
     */
    record Geometry(
        BedrockGeometryModel model,
        Map<String, JsonObject> meshes,
        List<Surface> surfaces,
        Map<String, BedrockModelLocators.Locator> locators,
        Map<String, Object> queries
    ) {

        /**
         * Queries derived from the model alone, for geometry that has no native offsets.
         */
        Geometry(
            final BedrockGeometryModel model,
            final Map<String, JsonObject> meshes,
            final List<Surface> surfaces,
            final Map<String, BedrockModelLocators.Locator> locators
        ) {
            this(model, meshes, surfaces, locators, BedrockGeometryQueries.of(model));
        }

        /**
         * First layer of type 1, or null when the skin has no face layer.
         */
        Surface face() {
            return surfaces.stream().filter(surface -> surface.animation().type() == 1).findFirst().orElse(null);
        }
    }

    /**
     * One animated persona layer: its parsed model, meshes and the animation that drives its
     * texture.
     */
    record Surface(BedrockGeometryModel model, Map<String, JsonObject> meshes, SkinData.AnimationData animation) {
    }

    /**
     * A layer together with its registered texture id and the animation that updates that texture.
     */
    private record AnimatedSurface(
        Surface geometry,
        Identifier texture,
        BedrockSkinAnimation animation
    ) {
    }

    /**
     * Per-player state: fixed skin textures and geometry, plus lazily built models, forked
     * playbacks and server-dependent caches that releaseServerTextures resets.
     */
    private static final class Appearance {
        private final PlayerSkin skin;
        private final PlayerSkin headSkin;
        private final Identifier headId;
        /**
         * Reference time for the actor, first-person and layer animation clocks.
         */
        private final long started = System.nanoTime();
        private final Geometry geometry;
        /**
         * Posed model used only to read locator positions for sounds and particles.
         */
        private BedrockAnimatedModel soundModel;
        /**
         * Queries from the last third-person pose, reused when attached particles sample the
         * entity.
         */
        private Map<String, Object> particleQueries = Map.of();
        private Geometry standardGeometry;
        private BedrockPlayerAnimations animations;
        private BedrockActorAnimation.Playback firstPersonSource;
        private BedrockActorAnimation.Playback firstPersonActor;
        private BedrockActorAnimation.Playback previewSource;
        private BedrockActorAnimation.Playback previewActor;
        private List<FirstPersonSurface> firstPersonModels;
        private final BedrockFirstPersonCamera firstPersonCamera = new BedrockFirstPersonCamera();
        private final boolean slim;
        private final Identifier bodyId;
        private final Identifier capeId;
        private final BedrockClassicOptions options;
        private final List<AnimatedSurface> surfaces;
        private AvatarRenderer<?> renderer;
        private BedrockAnimatedModel previewModel;
        private PreviewPlayback playback;
        private Map<String, BedrockBoneAnimation.Transform> previewPose = Map.of();
        private List<PreviewSurface> previewSurfaces;
        /**
         * Epoch the cached renderer was built for; renderer(UUID) rebuilds when it differs from
         * the global epoch.
         */
        private long rendererEpoch;
        private ResourcePackStorage serverPacks;
        private BedrockActorMaterialDefinitions serverMaterials;
        private final Map<FirstPersonCostumeKey, FirstPersonSurface> firstPersonCostumes = new HashMap<>();
        private boolean serverGraphActive;
        private BedrockPlayerControllers serverControllers;
        private BedrockActorAnimation.Playback serverActor;
        private BedrockPlayerControllers.Selection serverSelection;
        /**
         * Starts as NaN, so the first selection check never matches a real age.
         */
        private float selectionAge = Float.NaN;
        private NativeActorMessage.Snapshot selectionActor;
        private boolean selectionEmoting;
        private boolean controllerError;
        private final Map<CostumeModelKey, BedrockPlayerCostumeModel> costumeModels = new HashMap<>();
        private final Map<CostumeKey, CostumeRenderType> costumeMaterials = new HashMap<>();
        private final Map<String, Identifier> costumeTextures = new HashMap<>();
        private final Set<String> unresolvedCostumes = new HashSet<>();

        /**
         * Frees costume textures and empties every cache tied to the server packs. It also turns
         * the one-time controller error log and the unresolved-costume logs back on.
         */
        private void releaseServerTextures() {
            costumeTextures.values().forEach(Minecraft.getInstance().getTextureManager()::release);
            costumeTextures.clear();
            costumeModels.clear();
            costumeMaterials.clear();
            firstPersonCostumes.clear();
            unresolvedCostumes.clear();
            controllerError = false;
        }

        private Appearance(
            final PlayerSkin skin,
            final PlayerSkin headSkin,
            final Identifier headId,
            final Geometry geometry,
            final boolean slim,
            final Identifier bodyId,
            final Identifier capeId,
            final List<AnimatedSurface> surfaces,
            final BedrockClassicOptions options
        ) {
            this.skin = skin;
            this.headSkin = headSkin;
            this.headId = headId;
            this.geometry = geometry;
            this.slim = slim;
            this.bodyId = bodyId;
            this.capeId = capeId;
            this.options = options;
            this.surfaces = surfaces;
        }
    }
}
