/*
 * Cancels the Bedrock camera, shake and player location packets and turns them into payloads sent
 * through MultiStatePackets.reply on the camera, spline, tracking, follow, shake, field-of-view
 * and locator bar channels. A Camera stored on each connection keeps the presets, the last camera
 * set, its target, spline, attachment and a sequence counter. That lets a later instruction change
 * one part and republish the whole camera. Presets must arrive before an instruction can name one
 * by index. instruction() resolves a set through set() and hands the combined result to publish().
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraSplineState;
import net.draberia.viabedrock.api.model.CameraTrackingState;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.CameraPreset;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The server's camera: its presets and camera instructions, shakes and the locator bar's player
 * locations become the client's camera and locator bar payloads, each sent only once the client
 * registered its channel.
 */
public final class CameraPackets {

    /**
     * The built-in cameras a preset derives from; follow orbit and fixed boom both orbit an actor.
     */
    private static final Map<String, CameraPositionState.Mode> BUILT_IN = Map.of(
        "minecraft:first_person", CameraPositionState.Mode.FIRST_PERSON,
        "minecraft:third_person", CameraPositionState.Mode.THIRD_PERSON,
        "minecraft:third_person_front", CameraPositionState.Mode.THIRD_PERSON_FRONT,
        "minecraft:free", CameraPositionState.Mode.FREE,
        "minecraft:follow_orbit", CameraPositionState.Mode.BOOM,
        "minecraft:fixed_boom", CameraPositionState.Mode.BOOM
    );
    /**
     * Radius used when no preset in the chain gives one, and the starting radius of each new
     * Camera.
     */
    private static final float FOLLOW_RADIUS = 10.0F;
    private static final String LOCATOR_TEXTURE = "textures/ui/locator_dot";
    private static final Type<CameraPreset[]> CAMERA_PRESETS = BedrockTypes.array(BedrockTypes.CAMERA_PRESET, CameraPreset[]::new);
    private static final Type<Position3f[]> POINTS = BedrockTypes.array(BedrockTypes.POSITION_3F, Position3f[]::new);
    private static final Type<String> OPTIONAL_STRING = BedrockTypes.optional(BedrockTypes.STRING);

    public static void register(final BedrockProtocol protocol) {
        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_PRESETS, null, wrapper -> {
            // Every handler cancels first, so no Bedrock packet reaches the Java client; only the
            // replies built here go out.
            wrapper.cancel();
            // Replaces the whole preset list. Instructions refer to entries by index, so a set
            // instruction that comes before any presets finds none and is dropped.
            camera(wrapper.user()).presets = List.of(wrapper.read(CAMERA_PRESETS));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_INSTRUCTION, null, wrapper -> {
            wrapper.cancel();
            instruction(wrapper);
        });
        protocol.registerClientbound(ClientboundBedrockPackets.CAMERA_SHAKE, null, wrapper -> {
            wrapper.cancel();
            // All four fields are read in wire order even when the shake is stopped, so the
            // wrapper is fully consumed.
            final float intensity = wrapper.read(BedrockTypes.FLOAT_LE), duration = wrapper.read(BedrockTypes.FLOAT_LE);
            final short type = wrapper.read(Types.UNSIGNED_BYTE);
            // Action 0 adds the shake, action 1 stops every running one.
            final boolean stop = wrapper.read(Types.UNSIGNED_BYTE) == 1;
            MultiStatePackets.reply(wrapper.user(), CameraShakeState.CHANNEL, CameraShakeState.TYPE, stop ? null : new CameraShakeState(intensity, duration, type));
        });
        protocol.registerClientbound(ClientboundBedrockPackets.PLAYER_LOCATION, null, wrapper -> {
            wrapper.cancel();
            final Camera camera = camera(wrapper.user());
            // Unique id, then type 0 places the player at coordinates, type 1 hides it.
            final long uniqueId = wrapper.read(BedrockTypes.VAR_LONG);
            final int type = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT);
            wrapper.read(BedrockTypes.VAR_INT); // Unused
            // The unique id becomes the low half of a UUID with a zero high half, so a player
            // always maps to the same waypoint key; id 42 gives
            // 00000000-0000-0000-0000-00000000002a.
            final UUID id = new UUID(0L, uniqueId);
            if (type == 0) {
                // Only type 0 carries coordinates, so the position is read only in this branch; a
                // missing dimension gives index 0.
                final var dimension = wrapper.user().get(ChunkTracker.class).getDimension();
                // The client follows the player itself while it is loaded and uses these
                // coordinates otherwise.
                camera.waypoints.put(id, new LocatorBarWaypoint(true, LOCATOR_TEXTURE, new LocatorBarWaypoint.Size(1.0F, 1.0F), -1, true, uniqueId,
                    new LocatorBarWaypoint.Position(wrapper.read(BedrockTypes.POSITION_3F), dimension == null ? 0 : dimension.ordinal())));
            } else {
                // Removing an id that is not present changes nothing, but a snapshot is still
                // sent.
                camera.waypoints.remove(id);
            }
            // Every location packet resends all known waypoints, not just the one that changed.
            MultiStatePackets.reply(wrapper.user(), LocatorBarSnapshot.CHANNEL, LocatorBarSnapshot.TYPE, new LocatorBarSnapshot(camera.waypoints));
        });
    }

    /**
     * Reads every instruction in wire order (set, clear, fade, target, remove target, field of
     * view, spline, attach, detach). Clear applies before set; a change of the camera is sent as
     * one new sequence, the field of view on its own.
     */
    private static void instruction(final PacketWrapper wrapper) {
        final Camera camera = camera(wrapper.user());
        CameraPositionState set = null;
        // The set block holds the preset index, an optional ease (type, then duration), then
        // optional position, rotation and facing point. The fields after those are read only to
        // keep the cursor aligned.
        if (wrapper.read(Types.BOOLEAN)) {
            final int preset = wrapper.read(BedrockTypes.INT_LE);
            final boolean eased = wrapper.read(Types.BOOLEAN);
            // The ease byte indexes CameraEase.values(), so a byte at or past the enum's size
            // throws.
            final CameraEase ease = eased ? CameraEase.values()[wrapper.read(Types.UNSIGNED_BYTE)] : CameraEase.LINEAR;
            final float duration = eased ? wrapper.read(BedrockTypes.FLOAT_LE) : 0.0F;
            final Position3f position = wrapper.read(BedrockTypes.OPTIONAL_POSITION_3F);
            final Position2f rotation = wrapper.read(BedrockTypes.OPTIONAL_POSITION_2F);
            final Position3f facing = wrapper.read(BedrockTypes.OPTIONAL_POSITION_3F);
            wrapper.read(BedrockTypes.OPTIONAL_POSITION_2F); // View offset
            wrapper.read(BedrockTypes.OPTIONAL_POSITION_3F); // Entity offset
            wrapper.read(BedrockTypes.OPTIONAL_BOOLEAN); // Default
            wrapper.read(Types.BOOLEAN); // Ignore starting values
            // set() gives null for an unknown preset index, and the instruction then counts as
            // having no set.
            set = set(wrapper.user(), camera, preset, eased, duration, ease, position, rotation, facing);
        }
        // Boolean.TRUE.equals turns both false and an absent value into no clear.
        final boolean clear = Boolean.TRUE.equals(wrapper.read(BedrockTypes.OPTIONAL_BOOLEAN));
        if (wrapper.read(Types.BOOLEAN)) { // Fade: times and colour, which no client camera shows
            wrapper.read(BedrockTypes.POSITION_3F);
            wrapper.read(BedrockTypes.POSITION_3F);
        }
        boolean changed = clear || set != null;
        // Clear resets everything, then set overwrites only the state and spline, so when both are
        // present the target and attachment end up null.
        if (clear) {
            camera.state = CameraPositionState.EMPTY;
            camera.target = null;
            camera.spline = null;
            camera.attached = null;
        }
        if (set != null) {
            camera.state = set;
            // A new camera drops any running spline but keeps the tracked target and the
            // attachment.
            camera.spline = null;
        }
        // Target is an optional offset (the origin when absent), then the actor id.
        if (wrapper.read(Types.BOOLEAN)) {
            camera.targetOffset = vector(wrapper.read(BedrockTypes.OPTIONAL_POSITION_3F));
            camera.target = wrapper.read(BedrockTypes.LONG_LE);
            changed = true;
        }
        // Remove target is read after target, so when both come the target ends up null.
        if (Boolean.TRUE.equals(wrapper.read(BedrockTypes.OPTIONAL_BOOLEAN))) {
            camera.target = null;
            changed = true;
        }
        CameraFovState fov = null;
        if (wrapper.read(Types.BOOLEAN)) {
            final float degrees = wrapper.read(BedrockTypes.FLOAT_LE), easeSeconds = wrapper.read(BedrockTypes.FLOAT_LE);
            wrapper.read(Types.UNSIGNED_BYTE); // Ease type; the client eases linearly
            // When the final boolean is true the degrees are dropped and null is sent with only
            // the ease time.
            fov = new CameraFovState(wrapper.read(Types.BOOLEAN) ? null : degrees, easeSeconds);
        }
        if (wrapper.read(Types.BOOLEAN)) {
            // Total time, spline type, curve, progress and rotation key frames (each with an
            // optional ease name), spline identifier, load-from-JSON flag; the curve is eased linearly.
            final float duration = wrapper.read(BedrockTypes.FLOAT_LE);
            wrapper.read(OPTIONAL_STRING); // Spline type
            final Position3f[] points = wrapper.read(POINTS);
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) { // Progress key frames
                wrapper.read(BedrockTypes.POSITION_2F);
                wrapper.read(OPTIONAL_STRING);
            }
            for (int i = 0, count = wrapper.read(BedrockTypes.UNSIGNED_VAR_INT); i < count; i++) { // Rotation key frames
                wrapper.read(BedrockTypes.POSITION_3F);
                wrapper.read(BedrockTypes.FLOAT_LE);
                wrapper.read(OPTIONAL_STRING);
            }
            wrapper.read(OPTIONAL_STRING); // Spline identifier
            wrapper.read(BedrockTypes.OPTIONAL_BOOLEAN); // Load from JSON
            // Fewer than two points removes the spline, yet the camera is still republished.
            // Sequence 0 here is replaced by the current sequence in publish.
            camera.spline = points.length < 2 ? null : new CameraSplineState(0L, List.of(points).stream().map(CameraPackets::vector).toList(), duration, CameraEase.LINEAR, null);
            changed = true;
        }
        // Detach is read after attach, so when both are present the camera ends up detached.
        final Long attach = wrapper.read(BedrockTypes.optional(BedrockTypes.LONG_LE));
        if (attach != null) {
            camera.attached = attach;
            changed = true;
        }
        if (Boolean.TRUE.equals(wrapper.read(BedrockTypes.OPTIONAL_BOOLEAN))) {
            camera.attached = null;
            changed = true;
        }
        // Camera changes and the field of view go out separately; an instruction with only a field
        // of view publishes no new sequence.
        if (changed) publish(wrapper.user(), camera);
        if (fov != null) MultiStatePackets.reply(wrapper.user(), CameraFovState.CHANNEL, CameraFovState.TYPE, fov);
    }

    /**
     * The camera of a set instruction, or null for an unknown preset. Each setting comes from the
     * instruction, else from the nearest preset up the parent chain that has it; a free camera
     * without a position starts at the player, and facing turns it towards a point.
     */
    private static CameraPositionState set(final UserConnection user, final Camera camera, final int index, final boolean eased, final float duration,
                                           final CameraEase ease, final Position3f position, final Position2f rotation, final Position3f facing) {
        // An out-of-range index, including any index while no presets are known, gives null.
        if (index < 0 || index >= camera.presets.size()) return null;
        CameraPreset preset = camera.presets.get(index);
        CameraPositionState.Mode mode = CameraPositionState.Mode.FREE;
        Position3f presetPosition = null, offset = null;
        Position2f presetRotation = null;
        Float radius = null;
        Boolean playerAudio = null;
        // Walks from the chosen preset up through its parents. or() only fills gaps, so the
        // nearest value for each setting wins, and capping the depth at the preset count ends the
        // walk if parents form a cycle.
        for (int depth = 0; preset != null && depth < camera.presets.size(); depth++) {
            presetPosition = or(presetPosition, preset.position());
            presetRotation = or(presetRotation, preset.rotation());
            radius = or(radius, preset.radius());
            offset = or(offset, preset.entityOffset());
            playerAudio = or(playerAudio, preset.playerAudio());
            // A built-in name ends the walk and sets the mode; a chain that never reaches one
            // stays FREE.
            if (BUILT_IN.containsKey(preset.name())) {
                mode = BUILT_IN.get(preset.name());
                break;
            }
            final String parent = preset.parent();
            // The first preset with the parent's name is taken; an unknown or null parent ends the
            // walk.
            preset = camera.presets.stream().filter(candidate -> candidate.name().equals(parent)).findFirst().orElse(null);
        }
        final var player = user.get(EntityTracker.class).getClientPlayer();
        // The position comes from the instruction, then the preset chain, then the client player;
        // with none of them, vector(null) puts the camera at the origin.
        final Position3f eye = or(position, or(presetPosition, player == null ? null : player.position()));
        final CameraPose.Vector at = vector(eye);
        float pitch = rotation != null ? rotation.x() : presetRotation != null ? presetRotation.x() : 0.0F;
        float yaw = rotation != null ? rotation.y() : presetRotation != null ? presetRotation.y() : 0.0F;
        if (facing != null) {
            final CameraPose.Vector look = vector(facing).subtract(at);
            // Facing replaces any rotation. A look of (0,0,1) gives yaw 0, (-1,0,0) gives yaw 90,
            // and a look straight up gives pitch -90.
            yaw = (float) Math.toDegrees(Math.atan2(-look.x(), look.z()));
            pitch = (float) -Math.toDegrees(Math.atan2(look.y(), Math.sqrt(look.x() * look.x() + look.z() * look.z())));
        }
        // Radius and entity offset are kept on the Camera, not in the state, for the follow state
        // that publish sends.
        camera.radius = or(radius, FOLLOW_RADIUS);
        camera.offset = vector(offset);
        return new CameraPositionState(0L, mode, eased, duration, ease, Boolean.TRUE.equals(playerAudio), at, pitch, yaw);
    }

    /**
     * Sends the camera under a new sequence, with the tracking, spline or follow state of that
     * sequence its mode uses.
     */
    private static void publish(final UserConnection user, final Camera camera) {
        // The counter starts at -1, so the first publish uses sequence 0; every state sent in one
        // publish shares the new number.
        final long sequence = ++camera.sequence;
        final CameraPositionState state = camera.state;
        MultiStatePackets.reply(user, CameraPositionState.CHANNEL, CameraPositionState.TYPE, new CameraPositionState(sequence, state.mode(), state.live(), state.duration(),
            state.ease(), state.playerAudio(), state.position(), state.pitch(), state.yaw()));
        // At most one follow-up state is sent: a free camera sends its spline in preference to a
        // tracked target, and a boom camera gets its follow state; other modes send nothing more.
        if (state.mode() == CameraPositionState.Mode.FREE && camera.spline != null) {
            final CameraSplineState spline = camera.spline;
            // The current target, possibly null, is sent along with the spline.
            MultiStatePackets.reply(user, CameraSplineState.CHANNEL, CameraSplineState.TYPE, new CameraSplineState(sequence, spline.points(), spline.duration(), spline.ease(), camera.target));
        } else if (state.mode() == CameraPositionState.Mode.FREE && camera.target != null) {
            MultiStatePackets.reply(user, CameraTrackingState.CHANNEL, CameraTrackingState.TYPE, new CameraTrackingState(sequence, state.position(), camera.target, camera.targetOffset));
        } else if (state.mode() == CameraPositionState.Mode.BOOM) {
            // attached is null here when no actor is attached.
            MultiStatePackets.reply(user, CameraFollowState.CHANNEL, CameraFollowState.TYPE, new CameraFollowState(sequence, camera.attached, camera.radius, camera.offset));
        }
    }

    /**
     * Creates the connection's Camera on first use, so any of these packets can arrive first.
     */
    private static Camera camera(final UserConnection user) {
        if (!user.has(Camera.class)) user.put(new Camera());
        return user.get(Camera.class);
    }

    private static <T> T or(final T value, final T fallback) {
        return value != null ? value : fallback;
    }

    /**
     * The point as a camera vector; null is the origin.
     */
    private static CameraPose.Vector vector(final Position3f position) {
        return position == null ? new CameraPose.Vector(0.0F, 0.0F, 0.0F) : new CameraPose.Vector(position.x(), position.y(), position.z());
    }

    private CameraPackets() {
    }

    /**
     * The connection's presets, the camera last set with what it follows or tracks, and the
     * locator bar's waypoints.
     */
    private static final class Camera implements StorableObject {
        private List<CameraPreset> presets = List.of();
        private final Map<UUID, LocatorBarWaypoint> waypoints = new HashMap<>();
        private long sequence = -1L;
        private CameraPositionState state = CameraPositionState.EMPTY;
        private float radius = FOLLOW_RADIUS;
        private CameraPose.Vector offset = vector(null);
        /**
         * Actor id a free camera tracks; targetOffset comes from the same target instruction.
         */
        private Long target;
        private CameraPose.Vector targetOffset = vector(null);
        private CameraSplineState spline;
        /**
         * Actor id the boom camera follows; null after a detach or a clear.
         */
        private Long attached;
    }

}
