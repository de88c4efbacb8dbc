/*
 * Records the local player's per-frame physics ticks and the riding changes around them into a
 * bounded replay history, so that server corrections, motion commands and mode changes arriving
 * later can be placed at the frame they belong to and the following frames re-simulated. Static
 * hooks called from the game route all work through one static Session tied to a single player,
 * level and connection; a mismatch replaces the session or drops it. begin opens a frame,
 * preparePhysics or the first recorded step prepares it (pruning tracked entities, scheduling
 * queued commands, replaying dirty history), and complete closes it. Work that arrives outside a
 * prepared open frame waits in the session's external list until the next preparation admits it.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockTeleportTravel;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalActorState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalGraphState;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalMovementCorrection;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayHistory;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;

public final class BedrockPhysicalReplay {
    /**
     * Number of frames the history keeps, and also the age limit for tracked entities: an entity
     * last seen at frame 100 is dropped in prepareFrame once the frame reaches 1100, since 100 <
     * 1100 - 1000 + 1.
     */
    private static final int HISTORY_CAPACITY = 1000;
    /**
     * At most one session exists; it is replaced when player, level or connection differ, and set
     * to null on teleport or when the player is no longer the client's live player.
     */
    private static Session session;

    private BedrockPhysicalReplay() {
    }

    /**
     * A call for a player that is not current clears the session instead of opening a frame.
     */
    public static void begin(final LocalPlayer player, final long frame) {
        final var client = Minecraft.getInstance();
        final var current = sessionFor(client, player);
        if (current != null) {
            current.begin(frame);
        }
    }

    /**
     * Reuses the session only if it refers to this exact player object, level and connection, so
     * history recorded in another world or on another connection is never replayed here.
     */
    private static Session sessionFor(final Minecraft client, final LocalPlayer player) {
        if (!currentPlayer(client, player)) {
            clear();
            return null;
        }
        if (session == null || session.player != player || session.level != player.level() || session.player.connection != player.connection) {
            session = new Session(player);
        }
        return session;
    }

    /**
     * All comparisons are by identity, and the player's network connection must still be open.
     */
    private static boolean currentPlayer(final Minecraft client, final LocalPlayer player) {
        return player != null
            && client.player == player
            && client.getConnection() == player.connection
            && client.level == player.level()
            && player.connection.getConnection().isConnected();
    }

    /**
     * Clearing first means no frame recorded before the teleport can be replayed after it; only a
     * positive id also marks the player's teleport travel state.
     */
    public static void teleport(final int teleportId) {
        clear();
        final var client = Minecraft.getInstance();
        if (teleportId > 0 && currentPlayer(client, client.player)) {
            ((IBedrockTeleportTravel) client.player).viaFabricPlusBedrock$teleportTravel().markTeleported();
        }
    }

    /**
     * Only a physics pass for the session's own level prepares the frame; repeated calls within
     * one frame are ignored by prepareFrame.
     */
    public static void preparePhysics(final ClientLevel level) {
        if (session != null && session.level == level) {
            session.prepareFrame();
        }
    }

    /**
     * Preparing before completing makes sure a frame in which nothing was recorded still admits
     * its external work and schedules its queued commands; the per-frame sets are reset so the
     * next frame's participant walk starts only from its own actors.
     */
    public static void complete(final long frame) {
        if (session != null) {
            session.prepareFrame();
            session.history.complete(frame);
            session.openFrame = false;
            session.frameActors.clear();
            session.frameMembers.clear();
        }
    }

    /**
     * Raising the lease makes scheduled corrections and vehicle motions that captured the old
     * value fail their predicates on replay.
     */
    public static void controlChanged() {
        if (session != null) {
            session.controlLease++;
        }
    }

    /**
     * Corrections are only queued here and placed into history by scheduleCorrection at the next
     * preparation; unlike begin, a mismatch leaves the session as it is.
     */
    public static void correct(final PlayerCorrection correction) {
        final var client = Minecraft.getInstance();
        if (session != null
            && client.player == session.player
            && client.level == session.level
            && client.getConnection() == session.player.connection
            && session.player.connection.getConnection().isConnected()) {
            session.commands.add(new Correction(correction));
        }
    }

    /**
     * Unlike correct and mode, this goes through sessionFor, so it may create a new session or
     * clear a stale one before the command is handled.
     */
    public static void motion(final ActorMotionCommand command) {
        Minecraft client = Minecraft.getInstance();
        var current = sessionFor(client, client.player);
        if (current != null) {
            current.receiveMotion(command);
        }
    }

    public static void mode(final PlayerModeMessage message) {
        final var client = Minecraft.getInstance();
        if (session != null
            && client.player == session.player
            && client.level == session.level
            && client.getConnection() == session.player.connection
            && session.player.connection.getConnection().isConnected()) {
            // A message without timing cannot be located in history, so it is applied as an
            // immediate snapshot restore instead of a scheduled event.
            if (message.timing() == null) {
                modeSnapshot(message);
            } else {
                session.commands.add(new Mode(message));
            }
        }
    }

    public static void modeSnapshot(final PlayerModeMessage message) {
        final var client = Minecraft.getInstance();
        if (session != null
            && client.player == session.player
            && client.level == session.level
            && client.getConnection() == session.player.connection
            && session.player.connection.getConnection().isConnected()) {
            final var player = session.player;
            final Runnable restore = () -> BedrockPlayerModes.restoreUpdate(player, message);
            // Inside a prepared open frame the restore becomes part of that frame's history;
            // otherwise it waits in external until the next prepareFrame admits it.
            if (session.openFrame && session.prepared) {
                session.history.record(restore);
            } else {
                session.external.add(restore);
            }
        }
    }

    /**
     * positionSync is set by the scheduled correction, mode and motion actions; clearing it before
     * sending means one position packet, plus at most one vehicle packet, goes out per setting.
     */
    public static void synchronizeCorrectedPosition(final LocalPlayer player) {
        if (session == null || session.player != player || !session.positionSync) {
            return;
        }
        session.positionSync = false;
        player.connection.send(new ServerboundMovePlayerPacket.PosRot(player.getX(), player.getY(), player.getZ(),
            player.getYRot(), player.getXRot(), player.onGround(), player.horizontalCollision));
        final var vehicle = player.getRootVehicle();
        // The vehicle packet is sent only when the player drives the root vehicle and this client
        // simulates it.
        if (vehicle != player && vehicle.getControllingPassenger() == player && vehicle.isLocalInstanceAuthoritative()) {
            player.connection.send(ServerboundMoveVehiclePacket.fromEntity(vehicle));
        }
    }

    public static boolean active() {
        return session != null && session.openFrame;
    }

    public static void clear() {
        session = null;
    }

    public static void rootTick(final ClientLevel level, final Entity actor, final Runnable tick) {
        // During replay the replay itself drives ticks, so recording here would nest a step inside
        // the one being replayed.
        if (PhysicalReplayContext.replaying()) {
            tick.run();
            return;
        }
        // Recording happens only when the actor is the player's root vehicle and is either the
        // unmounted player or a boat or horse the player controls and this client simulates; every
        // other tick runs live.
        if (session == null || session.level != level || actor != session.player.getRootVehicle()
            || actor != session.player
            && !((actor instanceof AbstractBoat || actor instanceof AbstractHorse) && actor.getControllingPassenger() == session.player && actor.isLocalInstanceAuthoritative())) {
            tick.run();
            return;
        }
        session.record(tick);
    }

    public static void passengerTick(final ClientLevel level, final Entity vehicle, final Entity passenger, final Runnable tick) {
        if (PhysicalReplayContext.replaying()) {
            // During replay only passengers the replay context predicts are ticked; others are
            // skipped.
            if (PhysicalReplayContext.predicts(passenger)) {
                tick.run();
            }
            return;
        }
        // Only the session player's passenger tick is recorded, and not while another step is
        // already being recorded.
        if (session == null || session.level != level || passenger != session.player || PhysicalReplayContext.recording()) {
            tick.run();
            return;
        }
        session.trackVehicle(vehicle);
        // The vehicle is captured before the tick and restored when the step is replayed, so the
        // replayed passenger tick sees the vehicle as it was when recorded.
        final var observation = PhysicalActorState.capture(vehicle);
        session.record(() -> {
            if (PhysicalReplayContext.replaying()) {
                observation.restore();
            }
            tick.run();
        });
    }

    public static void passengers(final ClientLevel level, final Entity vehicle, final List<Entity> passengers, final Runnable live) {
        // Changes not touching a tracked vehicle or the player run live; relevant ones are
        // recorded with a live action and a separate historical action for replay.
        if (session == null || session.level != level || !session.relevant(vehicle, passengers)) {
            live.run();
            return;
        }
        session.trackVehicle(vehicle);
        // An identity set counts each entity object once, whatever its equals method does.
        final Set<Entity> involved = Collections.newSetFromMap(new IdentityHashMap<>());
        involved.add(vehicle);
        involved.addAll(vehicle.getPassengers());
        involved.addAll(passengers);
        // Iterates a copy because the loop adds to the set; only the direct vehicle of each
        // involved entity is added, not the whole chain above it.
        for (final Entity passenger : List.copyOf(involved)) {
            if (passenger.getVehicle() != null) {
                involved.add(passenger.getVehicle());
            }
        }
        session.trackMembers(involved);
        // Captures the vehicle itself and other involved vehicles not driven by the player; the
        // player and player-driven vehicles are left out of this restore.
        final List<PhysicalActorState> observations = involved.stream()
            .filter(actor -> actor != session.player && actor.getControllingPassenger() != session.player)
            .filter(actor -> actor == vehicle || actor.isVehicle())
            .map(PhysicalActorState::capture).toList();
        final var player = session.player;
        // On replay the captured vehicles are restored, all passengers ejected, and the recorded
        // list re-mounted in order, so the riding order matches the recording.
        final Runnable historical = () -> {
            observations.forEach(PhysicalActorState::restore);
            // Read before ejecting, so the rotation alignment below applies only when the player
            // was not already riding this vehicle.
            final boolean mounted = vehicle.hasIndirectPassenger(player);
            vehicle.ejectPassengers();
            for (final Entity passenger : passengers) {
                passenger.startRiding(vehicle, true, false);
                // Newly boarded boats align the player's rotation with the boat
                if (passenger == player && !mounted && vehicle instanceof AbstractBoat) {
                    player.yRotO = vehicle.getYRot();
                    player.setYRot(vehicle.getYRot());
                    player.setYHeadRot(vehicle.getYRot());
                }
            }
        };
        session.admit(involved, live, historical);
    }

    public static void dismount(final Entity actor, final Runnable action) {
        // Only dismounts of entities the session tracks are recorded; during replay or an ongoing
        // recording the action runs directly.
        if (PhysicalReplayContext.replaying() || PhysicalReplayContext.recording() || session == null || !session.allActors().contains(actor)) {
            action.run();
            return;
        }
        final Set<Entity> involved = Collections.newSetFromMap(new IdentityHashMap<>());
        involved.add(actor);
        if (actor.getVehicle() != null) {
            involved.add(actor.getVehicle());
        }
        session.trackMembers(involved);
        // The same action serves both live and on replay, since a dismount needs no separate
        // historical form.
        session.admit(involved, action, action);
    }

    public static void motion(final Entity actor, final Runnable action) {
        // Motion applied by receiveMotion passes straight through here, so it is not recorded a
        // second time; receiveMotion queues its own Motion command instead.
        if (session != null && session.applyingMotion) {
            action.run();
            return;
        }
        if (PhysicalReplayContext.replaying()) {
            // During replay only predicted actors get motion; others are left as they are.
            if (PhysicalReplayContext.predicts(actor)) action.run();
            return;
        }
        if (session == null || !session.actors.contains(actor) || PhysicalReplayContext.recording()) {
            action.run();
            return;
        }
        if (session.openFrame && session.prepared) {
            session.record(Set.of(actor), action);
        } else {
            // Outside a prepared frame the step still runs and is observed now, and its replay is
            // queued so it enters history at the next preparation.
            final var recorded = session.observe(Set.of(actor), action);
            recorded.record();
            session.external.add(recorded::replay);
        }
    }

    public static void worldPhysics(final Level level, final Runnable action) {
        // World physics is recorded with the predicted actors of the session's level; other levels
        // and replays run it directly.
        if (session == null || session.level != level || PhysicalReplayContext.replaying()) {
            action.run();
        } else {
            session.record(action);
        }
    }

    /**
     * Server messages queued between frames and scheduled into history in arrival order; the
     * sealed hierarchy keeps the switch in scheduleCommands exhaustive.
     */
    private sealed interface Command permits Correction, Motion, Mode {
    }
    private record Correction(PlayerCorrection value) implements Command {
    }
    /**
     * Keys scheduled corrections by actor UUID and lifetime, so history can tell whether
     * corrections for the same actor life are already scheduled.
     */
    private record CorrectionGroup(UUID actor, UUID lifetime) {
    }
    private record Motion(ActorMotionCommand value) implements Command {
    }
    private record Mode(PlayerModeMessage value) implements Command {
    }

    /**
     * Per-connection replay state for one player in one level.
     */
    private static final class Session {
        private final LocalPlayer player;
        private final ClientLevel level;
        /**
         * Entities whose ticks and motion are recorded.
         */
        private final Set<Entity> actors = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Entities taking part in riding relationships, captured and restored with the frame
         * state.
         */
        private final Set<Entity> members = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Per-frame subsets of actors and members, cleared in complete and used as starting points
         * for frameParticipants.
         */
        private final Set<Entity> frameActors = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Set<Entity> frameMembers = Collections.newSetFromMap(new IdentityHashMap<>());
        /**
         * Frame at which each entity was last tracked; entities missing here are removed from
         * actors and members when a frame is prepared.
         */
        private final Map<Entity, Long> lastSeen = new IdentityHashMap<>();
        private final PhysicalReplayHistory<PhysicalGraphState> history;
        /**
         * Restores and replays produced outside a prepared open frame, admitted into history at
         * the next prepareFrame and then cleared.
         */
        private final List<Runnable> external = new ArrayList<>();
        private long frame;
        private boolean openFrame;
        private boolean prepared;
        /**
         * The boat or horse the player controlled at the last preparation, or null.
         */
        private Entity controlledRoot;
        /**
         * Prediction context epoch for the controlled vehicle, or -1 when it does not match.
         */
        private long controlEpoch = -1L;
        /**
         * Incremented on control changes; scheduled vehicle corrections and motions hold the value
         * they were scheduled under and are rejected once it changes.
         */
        private long controlLease;
        private VehiclePredictionContext.Identity controlIdentity;
        private final List<Command> commands = new ArrayList<>();
        /**
         * True only while receiveMotion applies motion, so the motion hook does not record it.
         */
        private boolean applyingMotion;
        /**
         * Set by scheduled actions to request one position resend in synchronizeCorrectedPosition.
         */
        private boolean positionSync;

        private Session(final LocalPlayer player) {
            this.player = player;
            this.level = (ClientLevel) player.level();
            this.actors.add(player);
            // History callbacks: capture a frame state, recapture it, restore it, build the change
            // between two states, check validity against this player, read the replay frame, and
            // apply physical commands for predicted ids.
            this.history = new PhysicalReplayHistory<>(HISTORY_CAPACITY, this::captureFrame, PhysicalGraphState::recapture,
                PhysicalGraphState::restore, (previous, next) -> next.changesSince(previous)::apply,
                state -> state.valid(this.player), PhysicalReplayContext::frame,
                frame -> BedrockMovementEffects.applyPhysicalCommands(frame, this::predicted));
        }

        /**
         * Predicted means a tracked actor with this id that is the player, a boat or a horse.
         */
        private boolean predicted(final int id) {
            return actors.stream().anyMatch(actor -> actor.getId() == id && (actor == player
                || actor instanceof AbstractBoat || actor instanceof AbstractHorse));
        }

        private void begin(final long frame) {
            // A repeated begin for the same frame keeps the prepared flag, so the frame is not
            // prepared twice.
            if (openFrame && this.frame == frame) return;
            this.frame = frame;
            this.openFrame = true;
            this.prepared = false;
        }

        private void prepareFrame() {
            if (!openFrame || prepared) return;
            prepared = true;
            final long frame = this.frame;
            final var root = player.getRootVehicle();
            if (root != player) trackVehicle(root);
            // Called for its side effect: it refreshes lastSeen and members for the whole riding
            // graph before pruning, so entities still linked to the player are not dropped; the
            // result is discarded.
            frameParticipants();
            // Forget actors that left the level or fell out of the history window
            lastSeen.entrySet().removeIf(entry -> entry.getKey().isRemoved() || entry.getKey().level() != level
                || entry.getValue() < frame - HISTORY_CAPACITY + 1L);
            actors.removeIf(actor -> !lastSeen.containsKey(actor));
            members.removeIf(actor -> !lastSeen.containsKey(actor));

            // The root counts as controlled only when it is a boat or horse driven by the player
            // and simulated locally.
            final var controlled = root instanceof AbstractBoat || root instanceof AbstractHorse
                ? root.getControllingPassenger() == player && root.isLocalInstanceAuthoritative() ? root : null
                : null;
            final var context = BedrockVehiclePredictions.context(player);
            // Takes the context epoch only when the context's vehicle matches the controlled root
            // by both id and UUID; otherwise -1.
            final long epoch = controlled != null && context != null && context.vehicle() != null
                    && context.vehicle().javaId() == controlled.getId()
                    && context.vehicle().javaUuid().equals(controlled.getUUID()) ? context.epoch() : -1L;
            final var identity = controlled != null && epoch >= 0L ? context.vehicle() : null;
            // Any change of controlled vehicle or prediction identity invalidates work scheduled
            // under the old lease.
            if (controlledRoot != controlled || !Objects.equals(controlIdentity, identity)) {
                controlLease++;
            }
            controlIdentity = identity;
            // When control starts or the epoch changes, the vehicle's current state is queued as
            // an external restore so the history frame starts from it.
            if (controlled != null && (controlledRoot != controlled || controlEpoch != epoch)) {
                PhysicalActorState observation = PhysicalActorState.capture(controlled);
                external.add(observation::restore);
            }
            controlledRoot = controlled;
            controlEpoch = epoch;
            history.begin(frame);
            history.admitExternal(external);
            external.clear();
            // Commands are scheduled after the history frame has begun, so placements can reach up
            // to the newly completed frame.
            scheduleCommands();
            // A negative value means no pending physical effect has marked an older frame dirty.
            final long dirty = BedrockMovementEffects.pendingPhysicalFrame(this::predicted);
            if (dirty >= 0L) {
                history.markDirty(dirty);
            }
            if (dirty >= 0L || history.needsReplay()) {
                boolean replayed = false;
                boolean flying = player.getAbilities().flying;
                if (history.needsReplay()) {
                    final var all = allActors();
                    final var predicted = predictedActors();
                    // Sync flags are saved before replay and restored in the finally block,
                    // whether or not the replay succeeds or throws.
                    final var network = new IdentityHashMap<Entity, NetworkFlags>();
                    final var unowned = new IdentityHashMap<Entity, PhysicalActorState>();
                    all.forEach(actor -> {
                        network.put(actor, new NetworkFlags(actor.needsSync, actor.syncPosition, actor.syncVelocity));
                        // Actors that are not predicted are captured so replay cannot leave
                        // changes on them.
                        if (!predicted.contains(actor)) unowned.put(actor, PhysicalActorState.capture(actor));
                    });
                    try (var ignored = PhysicalReplayContext.enter(level, player.connection.getConnection(), all)) {
                        replayed = history.replay();
                        if (replayed) {
                            // Riding relationships are captured after replay and reapplied after
                            // the unowned restore, so mounts produced by replay survive while
                            // other state of unowned actors reverts.
                            final List<PhysicalActorState> relationships = all.stream()
                                .map(PhysicalActorState::relationships).toList();
                            unowned.values().forEach(PhysicalActorState::restore);
                            relationships.forEach(PhysicalActorState::restore);
                            BedrockMovementEffects.finishPhysicalReplay(this::predicted);
                        }
                    } finally {
                        // Replaying must not change what gets synchronized over the network
                        network.forEach((actor, flags) -> {
                            actor.needsSync = flags.needsSync;
                            actor.syncPosition = flags.position;
                            actor.syncVelocity = flags.velocity;
                        });
                    }
                }
                // Replay may have toggled flying, so the abilities update runs only if it differs
                // from before.
                if (replayed && flying != player.getAbilities().flying) {
                    player.onUpdateAbilities();
                }
                // If a frame was dirty but replay did not happen, the effects are applied without
                // retained physics and history restarts at this frame.
                if (!replayed && dirty >= 0L) {
                    BedrockMovementEffects.replayValuesWithoutRetainedPhysics();
                    history.clear();
                    history.begin(frame);
                }
                // Ensures a state exists before this frame so later placements have a frame to
                // target.
                if (history.before(frame) == null) {
                    history.begin(frame);
                }
            }
        }

        private void scheduleCommands() {
            for (final var command : commands) {
                switch (command) {
                    case Correction correction -> scheduleCorrection(correction.value());
                    case Motion motion -> scheduleMotion(motion.value());
                    case Mode mode -> scheduleMode(mode.value());
                }
            }
            commands.clear();
        }

        private void scheduleCorrection(final PlayerCorrection correction) {
            final var actor = correction.entityId() == player.getId() ? player : level.getEntity(correction.entityId());
            // Stale commands are dropped: the actor must be live in this level with matching UUID
            // and lifetime.
            if (actor == null || actor.level() != level || actor.isRemoved()
                || !actor.getUUID().equals(correction.uuid())
                || !Objects.equals(BedrockActorState.liveLifetime(actor.getUUID()), correction.lifetime())) {
                return;
            }
            // Vehicle corrections must target the controlled root with matching epoch, UUID and
            // lifetime; player corrections apply only while the player is not riding.
            if (correction.vehicle()) {
                final var context = BedrockVehiclePredictions.context(player);
                if (actor != controlledRoot || controlIdentity == null || context == null
                    || context.epoch() != correction.vehicleEpoch() || !controlIdentity.javaUuid().equals(correction.uuid())
                    || !controlIdentity.lifetime().equals(correction.lifetime())) {
                    return;
                }
            } else if (actor != player || player.isPassenger()) return;
            final var placement = correction.timing().locate(history.oldestFrame(), history.completedFrame());
            // A null placement lies outside the range from the oldest to the completed frame, and
            // the correction is dropped.
            if (placement == null) return;
            final var frame = history.before(placement.frame());
            final var target = frame == null ? null : frame.correctionTarget(actor, player, correction, controlLease);
            if (target == null) {
                return;
            }
            final var group = new CorrectionGroup(correction.uuid(), correction.lifetime());
            // A correction on a dirty frame that agrees with the prediction and has no other
            // scheduled commands in its group would change nothing, so it is skipped.
            if (placement.dirty() && !history.hasHistoricalCommands(group)
                && !target.correction().differs(correction)) {
                return;
            }
            // The lease is captured so the step is rejected on replay if control changed after
            // scheduling.
            final long lease = controlLease;
            history.schedule(placement.frame(),
                state -> controlLease == lease && state.correctionTarget(actor, player, correction, controlLease) != null,
                () -> {
                    PhysicalMovementCorrection.apply(actor, correction);
                    positionSync = true;
                }, placement.dirty(), group);
        }

        private void scheduleMode(final PlayerModeMessage message) {
            if (!BedrockPlayerModes.matches(player, message)) {
                return;
            }
            final var placement = message.timing().locate(history.oldestFrame(), history.completedFrame());
            if (placement == null) return;
            // Pending as well as dirty placements require replay, since the mode event changes the
            // player's physics state.
            history.schedule(placement.frame(), state -> state.acceptsMode(player, message), () -> {
                BedrockPlayerModes.applyEvent(player, message);
                positionSync = true;
            }, placement.dirty() || placement.pending());
        }

        /**
         * Returns the live actor a motion command targets, or null when stale; vehicle commands
         * also require the player to drive it under the matching prediction context.
         */
        private Entity motionActor(final ActorMotionCommand command) {
            final var actor = command.entityId() == player.getId() ? player : level.getEntity(command.entityId());
            if (actor == null || actor.level() != level || actor.isRemoved()
                || !actor.getUUID().equals(command.uuid())
                || !Objects.equals(BedrockActorState.liveLifetime(actor.getUUID()), command.lifetime())) return null;
            if (!command.vehicle()) return actor == player ? actor : null;
            final var context = BedrockVehiclePredictions.context(player);
            return actor.getControllingPassenger() == player && actor.isLocalInstanceAuthoritative()
                && context != null && context.vehicle() != null && context.epoch() == command.vehicleEpoch()
                && context.vehicle().javaId() == actor.getId() && context.vehicle().javaUuid().equals(command.uuid())
                && context.vehicle().lifetime().equals(command.lifetime()) ? actor : null;
        }

        /**
         * Applies the motion immediately with the guard set, then queues it so the next
         * preparation also places it in history; finally resets the guard even if lerpMotion
         * throws.
         */
        private void receiveMotion(final ActorMotionCommand command) {
            var actor = motionActor(command);
            if (actor == null) return;
            applyingMotion = true;
            try {
                actor.lerpMotion(new Vec3(command.motion().x(), command.motion().y(), command.motion().z()));
            } finally {
                applyingMotion = false;
            }
            commands.add(new Motion(command));
        }

        private void scheduleMotion(final ActorMotionCommand command) {
            var actor = motionActor(command);
            if (actor == null) return;
            long lease = controlLease;
            // Only vehicle motions depend on the lease; player motions rely solely on the state
            // check.
            history.scheduleMotion(command.timing(), state -> (!command.vehicle() || controlLease == lease)
                && state.acceptsMotion(actor, player, command, controlLease), () -> {
                actor.lerpMotion(new Vec3(command.motion().x(), command.motion().y(), command.motion().z()));
                positionSync = true;
            });
        }

        private Set<Entity> allActors() {
            final Set<Entity> all = Collections.newSetFromMap(new IdentityHashMap<>());
            all.addAll(actors);
            all.addAll(members);
            return all;
        }

        private boolean relevant(final Entity vehicle, final List<Entity> passengers) {
            // A change is relevant if the vehicle is tracked, already carries the player at any
            // depth, or is about to take the player.
            return actors.contains(vehicle) || vehicle.hasIndirectPassenger(player) || passengers.contains(player);
        }

        /**
         * Tracks a vehicle for the current frame and stamps its direct passengers as members.
         */
        private void trackVehicle(final Entity vehicle) {
            actors.add(vehicle);
            frameActors.add(vehicle);
            lastSeen.put(vehicle, frame);
            trackMembers(vehicle.getPassengers());
        }

        private void trackMembers(final Iterable<Entity> members) {
            members.forEach(actor -> {
                this.members.add(actor);
                frameMembers.add(actor);
                lastSeen.put(actor, frame);
            });
        }

        /**
         * Breadth-first walk over passengers and vehicles from the player, its root and this
         * frame's tracked entities; the result set stops duplicates and cycles, and each reached
         * entity becomes a member seen in this frame.
         */
        private Set<Entity> frameParticipants() {
            final var result = Collections.<Entity>newSetFromMap(new IdentityHashMap<>());
            final var pending = new ArrayDeque<Entity>();
            pending.add(player.getRootVehicle());
            pending.add(player);
            pending.addAll(frameActors);
            pending.addAll(frameMembers);
            // Walk the whole riding graph reachable from this frame's actors
            while (!pending.isEmpty()) {
                final var actor = pending.removeFirst();
                if (!result.add(actor)) continue;
                pending.addAll(actor.getPassengers());
                if (actor.getVehicle() != null) pending.add(actor.getVehicle());
                lastSeen.put(actor, frame);
                members.add(actor);
            }
            return result;
        }

        /**
         * Physical entities are the player, its root and this frame's actors; participants add
         * everything linked to them by riding.
         */
        private PhysicalGraphState captureFrame() {
            final Set<Entity> physical = Collections.newSetFromMap(new IdentityHashMap<>());
            physical.add(player);
            physical.add(player.getRootVehicle());
            physical.addAll(frameActors);
            return PhysicalGraphState.capture(physical, frameParticipants(), controlLease);
        }

        /**
         * The step is recorded immediately; its replay goes into the current frame's history if
         * the frame is prepared, otherwise into external for the next preparation.
         */
        private void admit(final Set<Entity> involved, final Runnable live, final Runnable historical) {
            final var step = new PhysicalReplayContext.PhysicalStep(level.getGameTime(), involved,
                Minecraft.getInstance().getCameraEntity(), frameParticipants(), live, historical);
            step.record();
            if (openFrame && prepared) {
                history.record(step::replay);
            } else {
                external.add(step::replay);
            }
        }

        private void record(final Runnable step) {
            record(predictedActors(), step);
        }

        private void record(final Set<Entity> predictedActors, final Runnable step) {
            // Without an open frame there is no history slot, so the step just runs.
            if (!openFrame) {
                step.run();
                return;
            }
            // Preparing first makes sure the history frame exists before the step is recorded; it
            // is a no-op once prepared.
            prepareFrame();
            final var recorded = observe(predictedActors, step);
            recorded.record();
            history.record(recorded::replay);
        }

        private PhysicalReplayContext.PhysicalStep observe(final Set<Entity> predictedActors, final Runnable step) {
            return new PhysicalReplayContext.PhysicalStep(level.getGameTime(), predictedActors,
                Minecraft.getInstance().getCameraEntity(), frameParticipants(), step);
        }

        /**
         * The player, plus its root when that is a boat or horse the player drives and this client
         * simulates.
         */
        private Set<Entity> predictedActors() {
            final Set<Entity> result = Collections.newSetFromMap(new IdentityHashMap<>());
            result.add(player);
            final var root = player.getRootVehicle();
            if ((root instanceof AbstractBoat || root instanceof AbstractHorse)
                    && root.getControllingPassenger() == player && root.isLocalInstanceAuthoritative()) {
                result.add(root);
            }
            return result;
        }

        /**
         * Saved network sync flags of one entity, restored after replay.
         */
        private record NetworkFlags(boolean needsSync, boolean position, boolean velocity) {
        }
    }
}
