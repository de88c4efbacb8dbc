/*
 * Groups actor captures into one snapshot keyed by object identity, together with the control
 * lease current at capture. capture stores full physics for the given actors and relationship-only
 * records for the other members. correctionTarget, acceptsMotion and acceptsMode check incoming
 * server commands against those records. recapture re-reads the same entities with the same kinds,
 * changesSince diffs two snapshots into an ordered Changes list, and restore replays every record.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.draberia.viabedrock.api.model.ActorMotionCommand;
import net.draberia.viabedrock.api.model.PlayerCorrection;
import net.draberia.viabedrock.api.model.PlayerModeMessage;

// Immutable snapshot of a group of actors, keyed by entity identity.
public final class PhysicalGraphState {
    /**
     * Keyed by object identity rather than equals. The constructor copies the map and wraps it
     * unmodifiable, so later changes to the caller's map do not leak in.
     */
    private final Map<Entity, PhysicalActorState> actors;
    /**
     * Vehicle commands are accepted only while the current lease still equals this value.
     */
    private final long controlLease;
    private PhysicalGraphState(final Map<Entity, PhysicalActorState> actors, final long controlLease) {
        this.actors = Collections.unmodifiableMap(new IdentityHashMap<>(actors));
        this.controlLease = controlLease;
    }

    public static PhysicalGraphState capture(final Iterable<Entity> actors, final Iterable<Entity> members, final long controlLease) {
        final Map<Entity, PhysicalActorState> values = new IdentityHashMap<>();
        actors.forEach(actor -> values.put(actor, PhysicalActorState.capture(actor)));
        // An entity in both iterables keeps its full capture, because actors are stored first and
        // members skip existing keys.
        members.forEach(actor -> {
            if (!values.containsKey(actor))
                values.put(actor, PhysicalActorState.relationships(actor));
        });
        return new PhysicalGraphState(values, controlLease);
    }

    // Vehicle corrections additionally require the control lease to be unchanged.
    public PhysicalActorState correctionTarget(final Entity actor, final LocalPlayer player, final PlayerCorrection command, final long currentLease) {
        final PhysicalActorState state = this.actors.get(actor);
        // Returns the matching record or null. Example: with lease 5 captured and 6 current, a
        // vehicle correction yields null while a non-vehicle one can still match.
        return state != null && state.accepts(command, player) && (!command.vehicle() || this.controlLease == currentLease) ? state : null;
    }

    public boolean acceptsMotion(final Entity actor, final LocalPlayer player, final ActorMotionCommand command, final long currentLease) {
        final PhysicalActorState state = this.actors.get(actor);
        return state != null && state.accepts(command, player) && (!command.vehicle() || this.controlLease == currentLease);
    }

    public boolean acceptsMode(final LocalPlayer player, final PlayerModeMessage message) {
        final PhysicalActorState state = this.actors.get(player);
        // Only a physical capture of the player with a non-null mode can match, and identity must
        // agree with the message.
        return state != null && state.physical() && state.valid(player) && state.mode() != null && state.id() == message.entityId() && state.uuid().equals(message.uuid()) && Objects.equals(state.nativeLifetime(), message.lifetime());
    }

    public boolean valid(final LocalPlayer player) {
        // A graph with no actors counts as valid, because allMatch is true on an empty stream.
        return this.actors.values().stream().allMatch(actor -> actor.valid(player));
    }

    public void restore() {
        this.actors.values().forEach(PhysicalActorState::restore);
    }

    public PhysicalGraphState recapture() {
        final Map<Entity, PhysicalActorState> values = new IdentityHashMap<>();
        // Each entity keeps its earlier kind and the original lease; the iterables given to
        // capture are not consulted again.
        this.actors.forEach((actor, previous) -> values.put(actor, previous.physical() ? PhysicalActorState.capture(actor) : PhysicalActorState.relationships(actor)));
        return new PhysicalGraphState(values, this.controlLease);
    }

    // Actors without a comparable previous capture are fully restored; others apply only their differences.
    public Changes changesSince(final PhysicalGraphState previous) {
        final List<Runnable> changes = new ArrayList<>();
        this.actors.forEach((actor, value) -> {
            final PhysicalActorState before = previous.actors.get(actor);
            // A missing or differently-kinded earlier record gets a full restore. Entities present
            // only in the previous graph produce no change.
            if (before == null || before.physical() != value.physical()) changes.add(value::restore);
            else {
                if (!Objects.equals(value.metadata(), before.metadata()))
                    changes.add(() -> PhysicalReplayContext.actor(value.uuid(), value.metadata()));
                // The physical diff is always queued, and the metadata update goes before it,
                // matching the order that restore uses.
                changes.add(value.state().changesSince(before.state())::apply);
            }
        });
        return new Changes(changes);
    }

    public record Changes(List<Runnable> values) {
        /**
         * The list is copied, and apply runs the changes in the order they were queued.
         */
        public Changes { values = List.copyOf(values); }

        public void apply() {
            this.values.forEach(Runnable::run);
        }
    }
}
