/*
 * Keeps per-entity movement boosts (glide, dolphin, geyser) on a numbered frame timeline so that
 * server corrections arriving late can be replayed over the frames they affect. Frames are opened
 * by beginFrame and closed by completeFrame, which must alternate. Each frame in the bounded
 * history holds effect snapshots taken at its start, the server commands aimed at it, locally
 * predicted inputs and the set of entities needing replay from it. accept and predictGeyserBoost
 * update the live effects map and place work into frames. replayCorrections, or the
 * pendingPhysicalFrame, applyPhysicalCommands and finishPhysicalReplay trio for predicted actors,
 * then rebuilds state from the earliest dirty frame.
 */
package net.draberia.viabedrock.api.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.IntPredicate;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.MovementEffectType;

/** Waits for snapshot/input reconciliation, then replays current predictions. */
public final class MovementEffectTimeline
{
    /**
     * Starts at -1 so the first frame opened gets id 0; frameId and new frame ids are always this
     * plus one.
     */
    private long completedFrame = -1;
    /**
     * Live state per entity id and effect type; the EnumMaps are mutable so accept and replay can
     * overwrite entries.
     */
    private final Map<Integer, Map<MovementEffectType, EffectState>> effects = new HashMap<>();
    /**
     * Ids only ever grow, so insertion order is ascending id order, and firstEntry is the oldest
     * retained frame.
     */
    private final SequencedMap<Long, Frame> history = new LinkedHashMap<>();
    /**
     * Commands whose target is the next frame before it exists; beginFrame moves them into it as
     * dirty.
     */
    private final List<Command> pending = new ArrayList<>();
    /**
     * Entities with a scheduled command that changed presence; only these are considered by
     * replayCorrections and pendingPhysicalFrame.
     */
    private final Set<Integer> movementMasks = new HashSet<>();
    /**
     * Non-null only between beginFrame and completeFrame.
     */
    private Frame capturing;

    public void beginFrame()
    {
        // A second call before completeFrame keeps the already open frame rather than creating a
        // duplicate id.
        if (this.capturing != null) return;
        final long id = this.completedFrame + 1;
        this.capturing = new Frame(id);
        this.history.put(id, this.capturing);
        this.effects.forEach((entity, values) -> {
            final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
            // Values are taken as of the last completed frame, so the snapshot describes state
            // entering the new frame.
            values.forEach((type, value) -> snapshot.put(type, new EffectSnapshot(value.effect, value.predictedFrame, value.remainingAt(this.completedFrame), value.presentAt(this.completedFrame))));
            this.capturing.effects.put(entity, snapshot);
        });
        for (Command command : this.pending) enqueue(this.capturing, command, true);
        this.pending.clear();
        // Size grows by one per call, so removing one entry keeps the history at 1000 frames at
        // most.
        if (this.history.size() > 1000) this.history.pollFirstEntry();
    }

    public long frameId()
    {
        return this.completedFrame + 1;
    }

    public EffectValues captureValues(int entity)
    {
        // An unknown entity yields an empty EffectValues.
        return new EffectValues(this.effects.getOrDefault(entity, Map.of()));
    }

    public void restoreValues(int entity, EffectValues values)
    {
        // Uses the Class constructor because EnumMap's Map constructor throws on an empty map that
        // is not itself an EnumMap, which Map.copyOf never returns.
        final Map<MovementEffectType, EffectState> copy = new EnumMap<>(MovementEffectType.class);
        copy.putAll(values.values);
        this.effects.put(entity, copy);
    }

    public long pendingPhysicalFrame(IntPredicate predictedActor)
    {
        // Returns the first frame in id order with a dirty entity that both passes the predicate
        // and is masked, or -1.
        return this.history.values().stream().filter(frame -> frame.dirtyActors.stream().anyMatch(id -> predictedActor.test(id) && this.movementMasks.contains(id))).mapToLong(frame -> frame.id).findFirst().orElse(-1);
    }

    public void applyPhysicalCommands(long frameId, IntPredicate predictedActor)
    {
        final Frame frame = this.history.get(frameId);
        if (frame == null) return;
        for (int entity : Set.copyOf(this.effects.keySet()))
        {
            if (!predictedActor.test(entity)) continue;
            final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
            // Predicted actors' snapshots are rewritten with values as of the preceding frame,
            // replacing what beginFrame recorded.
            this.effects.get(entity).forEach((type, value) -> snapshot.put(type, new EffectSnapshot(value.effect, value.predictedFrame, value.remainingAt(frameId - 1L), value.presentAt(frameId - 1L))));
            frame.effects.put(entity, snapshot);
        }
        // Their predicted inputs are discarded because the frame's commands below are applied
        // directly instead.
        frame.inputs.removeIf(input -> predictedActor.test(input.entityId()));
        for (Command command : frame.commands)
        {
            final MovementEffect effect = command.effect;
            if (!predictedActor.test(effect.entityId())) continue;
            // Duration below -1 is clamped to 0; -1 stays unbounded. Example: duration 5 at
            // frameId 10 snapshots at frame 9 with remaining 5, so remainingAt(12) is 2 and
            // presence lasts through frame 14.
            this.effects.computeIfAbsent(effect.entityId(), ignored -> new EnumMap<>(MovementEffectType.class)).put(MovementEffectType.getByValue(effect.type()), new ReplayValue(effect, -1, effect.duration() < -1 ? 0 : effect.duration(), true).snapshot(frameId - 1L));
        }
    }

    public void finishPhysicalReplay(IntPredicate predictedActor)
    {
        // Clearing both marks stops replayCorrections from replaying these actors again.
        this.movementMasks.removeIf(predictedActor::test);
        this.history.values().forEach(frame -> frame.dirtyActors.removeIf(predictedActor::test));
    }

    public long completeFrame()
    {
        this.capturing = null;
        // Returns the id of the frame just closed, which equals the id beginFrame assigned.
        return ++this.completedFrame;
    }

    public void accept(MovementEffect effect)
    {
        final MovementEffectType type = MovementEffectType.getByValue(effect.type());
        // Unrecognised effect types are ignored entirely.
        if (type == null) return;
        if (effect.inputFrame() >= 0)
        {
            // Example: inputTick 50, historyStartTick 45 and inputFrame 20 give age 5 and oldest
            // 15, so frames before 15 are dropped. A negative age compares as a huge unsigned
            // value and skips pruning.
            final long age = effect.inputTick() - effect.historyStartTick();
            if (Long.compareUnsigned(age, effect.inputFrame()) <= 0)
            {
                final long oldest = effect.inputFrame() - age;
                while (!this.history.isEmpty() && this.history.firstEntry().getKey() < oldest) this.history.pollFirstEntry();
            }
        }
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.computeIfAbsent(effect.entityId(), ignored -> new EnumMap<>(MovementEffectType.class));
        final EffectState previous = actorEffects.get(type);
        final EffectState incoming = this.state(effect, -1);
        // True when a timed effect would flip the previous state between active and inactive at
        // the current frame.
        final boolean forcesPhysics = previous != null && effect.hasTiming() && previous.activeAt(this.completedFrame) != incoming.activeAt(this.completedFrame);
        // Incoming server state wins unless the previous entry is a still-active local prediction
        // that neither the client frame nor the input frame (with the server tick not behind the
        // input tick) has reached; forcesPhysics overrides that protection.
        if (previous == null || previous.predictedFrame() < 0 || !previous.activeAt(this.completedFrame) || effect.clientFrame() >= previous.predictedFrame() || effect.inputFrame() >= previous.predictedFrame() && Long.compareUnsigned(effect.serverTick(), effect.inputTick()) >= 0 || forcesPhysics)
        {
            actorEffects.put(type, incoming);
        }
        // Scheduled even when the live value was kept; forcesMovement is set when previous
        // presence differs from incoming activity.
        this.schedule(new Command(effect, (previous != null && previous.presentAt(this.completedFrame)) != incoming.activeAt(this.completedFrame)));
    }

    public boolean hasGlideBoost(int entity)
    {
        return this.hasEffect(entity, MovementEffectType.GLIDE_BOOST);
    }

    public boolean hasGlideBoost(int entity, long completedFrame)
    {
        final EffectState state = this.effects.getOrDefault(entity, Map.of()).get(MovementEffectType.GLIDE_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    public boolean hasDolphinBoost(int entity)
    {
        return this.hasEffect(entity, MovementEffectType.DOLPHIN_BOOST);
    }

    public boolean hasDolphinBoost(int entity, long completedFrame)
    {
        final EffectState state = this.effects.getOrDefault(entity, Map.of()).get(MovementEffectType.DOLPHIN_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    public float swimSpeedMultiplier(int entity, boolean waterMovement, long completedFrame)
    {
        final EffectState state = this.effects.getOrDefault(entity, Map.of()).get(MovementEffectType.DOLPHIN_BOOST);
        // Uses presentAt, not activeAt, so the doubled speed also covers the trailing frames up to
        // the marker frame, after remaining reaches 0.
        return waterMovement && state != null && state.presentAt(completedFrame) ? 2F : 1F;
    }

    public boolean hasGeyserBoost(int entity)
    {
        return this.hasEffect(entity, MovementEffectType.GEYSER_BOOST);
    }

    public boolean hasGeyserBoost(int entity, long completedFrame)
    {
        final EffectState state = this.effects.getOrDefault(entity, Map.of()).get(MovementEffectType.GEYSER_BOOST);
        return state != null && state.activeAt(completedFrame);
    }

    public void predictGeyserBoost(int entity)
    {
        // Predicts for the frame that beginFrame will open next.
        this.predictGeyserBoost(entity, this.completedFrame + 1);
    }

    public void predictGeyserBoost(int entity, long frame)
    {
        final long current = frame - 1;
        final MovementEffectType type = MovementEffectType.GEYSER_BOOST;
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.computeIfAbsent(entity, ignored -> new EnumMap<>(MovementEffectType.class));
        final EffectState previous = actorEffects.get(type);
        final MovementEffect oldEffect = previous == null ? null : previous.effect();
        // An existing boost active at the preceding frame that is unbounded or has more than 100
        // frames left is kept.
        if (previous != null && previous.activeAt(current) && (previous.remainingAt(current) == -1 || previous.remainingAt(current) > 100)) return;
        final MovementEffect effect = new MovementEffect(entity, type.getValue(), 100, oldEffect == null ? 0 : oldEffect.serverTick(), frame, 0, -1, 0);
        // Passing current as the completed frame makes the applied frame equal to frame.
        actorEffects.put(type, this.state(effect, frame, current));
        final Frame input = this.history.get(frame);
        // Recorded as an input only when that frame is already in history, so replayCorrections
        // can reapply it.
        if (input != null) input.inputs.add(effect);
    }

    private EffectState state(MovementEffect effect, long predictedFrame)
    {
        return this.state(effect, predictedFrame, this.completedFrame);
    }

    private EffectState state(MovementEffect effect, long predictedFrame, long completedFrame)
    {
        // Server states are measured from the last completed frame (at least 0); predictions from
        // the frame after it.
        final long appliedFrame = predictedFrame < 0 ? Math.max(0, completedFrame) : completedFrame + 1;
        final int initialRemaining = effect.remainingAt(appliedFrame);
        // Last frame counted as present. Example: remaining 3 at completed frame 10 gives 13 for a
        // server state; a prediction for frame 11 gives 11 + 3 - 1 = 13. Remaining -1 is
        // unbounded.
        final long markerThrough = initialRemaining == -1 ? Long.MAX_VALUE : appliedFrame + initialRemaining - (predictedFrame < 0 ? 0 : 1);
        return new EffectState(effect, predictedFrame, markerThrough, -1, 0);
    }

    private void schedule(Command command)
    {
        final MovementEffect effect = command.effect;
        // Effects without an input frame, or arriving with no history, are not queued; only the
        // live map changed.
        if (effect.inputFrame() < 0 || this.history.isEmpty()) return;
        final long oldest = this.history.firstEntry().getKey();
        // The effect's input tick projected onto the local frame count: tick advanced by the
        // frames completed since inputFrame.
        final long absoluteEffectTick = effect.inputTick() + this.completedFrame - effect.inputFrame();
        // Takes the later of server tick and history start tick, compared unsigned.
        final long historyStart = Long.compareUnsigned(effect.serverTick(), effect.historyStartTick()) < 0 ? effect.historyStartTick() : effect.serverTick();
        final boolean future = Long.compareUnsigned(historyStart, absoluteEffectTick) > 0;
        final long target;
        if (future)
        {
            // A start after the projected tick places the command in the last completed frame
            // without marking it dirty.
            target = this.completedFrame;
        }
        else
        {
            final long relativeFrames = absoluteEffectTick - historyStart;
            final long resolvedFrame;
            // Example: completedFrame 20, oldest 5, relativeFrames 3 resolves to 17, so the target
            // is 18; a span of 15 or more clamps to 5.
            if (historyStart == effect.serverTick() && effect.clientFrame() >= 0) resolvedFrame = Math.max(oldest, effect.clientFrame());
            else if (Long.compareUnsigned(relativeFrames, this.completedFrame - oldest) >= 0) resolvedFrame = oldest;
            else resolvedFrame = this.completedFrame - relativeFrames;
            target = resolvedFrame + 1;
        }
        final Frame frame = this.history.get(target);
        // A target outside history is kept only if it is the next frame; otherwise the command is
        // dropped.
        if (frame != null) this.enqueue(frame, command, !future);
        else if (target == this.completedFrame + 1) this.pending.add(command);
    }

    private void enqueue(Frame frame, Command command, boolean dirty)
    {
        frame.commands.add(command);
        // Dirty marks the frame replay must start from for this entity.
        if (dirty) frame.dirtyActors.add(command.effect.entityId());
        if (command.forcesMovement) this.movementMasks.add(command.effect.entityId());
    }

    public void replayCorrections()
    {
        if (this.history.isEmpty()) return;
        // Iterates a copy because entities are removed from movementMasks inside the loop.
        for (int entity : Set.copyOf(this.movementMasks))
        {
            final Long from = this.history.values().stream().filter(frame -> frame.dirtyActors.contains(entity)).map(frame -> frame.id).findFirst().orElse(null);
            // An entity with no dirty frame keeps its mask until a later call.
            if (from == null) continue;
            final Map<MovementEffectType, EffectState> states = this.effects.computeIfAbsent(entity, ignored -> new EnumMap<>(MovementEffectType.class));
            final Map<MovementEffectType, ReplayValue> replay = new EnumMap<>(MovementEffectType.class);
            final Map<MovementEffectType, EffectSnapshot> base = this.history.get(from).effects.get(entity);
            // Replay is seeded from the snapshot recorded when the first dirty frame was opened.
            if (base != null) base.forEach((type, value) -> replay.put(type, value.restore()));
            for (Frame frame : this.history.values())
            {
                if (frame.id < from) continue;
                // The first dirty frame keeps its recorded snapshot; later frames get the replayed values.
                if (frame.id != from)
                {
                    final Map<MovementEffectType, EffectSnapshot> snapshot = new EnumMap<>(MovementEffectType.class);
                    replay.forEach((type, value) -> snapshot.put(type, value.capture()));
                    frame.effects.put(entity, snapshot);
                }
                for (Command command : frame.commands) if (command.effect.entityId() == entity)
                {
                    final MovementEffect effect = command.effect;
                    // Commands reset the value as server state with its full duration, clamping
                    // below -1 to 0 like applyPhysicalCommands.
                    replay.put(MovementEffectType.getByValue(effect.type()), new ReplayValue(effect, -1, effect.duration() < -1 ? 0 : effect.duration(), true));
                }
                for (MovementEffect input : frame.inputs) if (input.entityId() == entity)
                    replay.put(MovementEffectType.getByValue(input.type()), new ReplayValue(input, frame.id, input.duration(), true));
                // The open frame after completedFrame is not counted down, so replay ends at the
                // completed frame.
                if (frame.id <= this.completedFrame) replay.values().forEach(ReplayValue::countdown);
                frame.dirtyActors.remove(entity);
            }
            // Types that the replay never produced are dropped from live state.
            states.clear();
            replay.forEach((type, value) -> states.put(type, value.snapshot(this.completedFrame)));
            this.movementMasks.remove(entity);
        }
    }

    private boolean hasEffect(int entity, MovementEffectType type)
    {
        final Map<MovementEffectType, EffectState> actorEffects = this.effects.get(entity);
        final EffectState state = actorEffects == null ? null : actorEffects.get(type);
        return state != null && state.activeAt(this.completedFrame);
    }

    public void retainEntities(IntPredicate present)
    {
        // Prunes every structure holding entity ids, including old frames, so a removed entity
        // cannot be replayed.
        this.effects.keySet().removeIf(id -> !present.test(id));
        this.movementMasks.removeIf(id -> !present.test(id));
        this.pending.removeIf(command -> !present.test(command.effect.entityId()));
        for (Frame frame : this.history.values())
        {
            frame.effects.keySet().removeIf(id -> !present.test(id));
            frame.commands.removeIf(command -> !present.test(command.effect.entityId()));
            frame.inputs.removeIf(effect -> !present.test(effect.entityId()));
            frame.dirtyActors.removeIf(id -> !present.test(id));
        }
    }

    public void clear()
    {
        this.resetHistory();
        // Unlike resetHistory, also restarts frame numbering at 0.
        this.completedFrame = -1;
    }

    public void resetHistory()
    {
        // Keeps completedFrame, so new frames continue the existing numbering.
        this.effects.clear();
        this.history.clear();
        this.pending.clear();
        this.movementMasks.clear();
        this.capturing = null;
    }

    /** Copy of an entity's effect values that can be restored later. */
    public static final class EffectValues
    {
        private final Map<MovementEffectType, EffectState> values;

        private EffectValues(Map<MovementEffectType, EffectState> values)
        {
            // EffectState is an immutable record, so this copy restores exactly the captured
            // values; Map.copyOf rejects null keys and values.
            this.values = Map.copyOf(values);
        }

        @Override
        public boolean equals(Object object)
        {
            // Two captures are equal when every type maps to an equal EffectState record.
            return object instanceof EffectValues values && this.values.equals(values.values);
        }

        @Override
        public int hashCode()
        {
            return this.values.hashCode();
        }
    }

    /**
     * A snapshotFrame of 0 or above means remaining is a count anchored at that frame; -1 means
     * remaining is derived from the effect.
     */
    private record EffectState(MovementEffect effect, long predictedFrame, long markerThroughFrame, long snapshotFrame, int remaining)
    {
        private int remainingAt(long completedFrame)
        {
            // Example: remaining 5 at snapshotFrame 10 gives 2 at frame 13 and 0 from frame 15 on;
            // -1 stays unbounded.
            if (this.snapshotFrame >= 0) return this.remaining == -1 ? -1 : (int) Math.max(0, this.remaining - (completedFrame - this.snapshotFrame));
            final long appliedFrame = this.predictedFrame < 0 ? Math.max(0, completedFrame) : completedFrame + 1;
            return this.effect.remainingAt(appliedFrame);
        }

        private boolean activeAt(long completedFrame)
        {
            final int remaining = this.remainingAt(completedFrame);
            // -1 is unbounded, so it counts as active.
            return remaining == -1 || remaining > 0;
        }

        private boolean presentAt(long completedFrame)
        {
            // Presence can outlast activity by the trailing frames up to markerThroughFrame.
            return completedFrame <= this.markerThroughFrame;
        }
    }

    /**
     * Frozen per-frame values that replayCorrections uses as its starting point.
     */
    private record EffectSnapshot(MovementEffect effect, long predictedFrame, int remaining, boolean present)
    {
        private ReplayValue restore()
        {
            return new ReplayValue(this.effect, this.predictedFrame, this.remaining, this.present);
        }
    }

    /**
     * forcesMovement marks the entity in movementMasks when enqueued.
     */
    private record Command(MovementEffect effect, boolean forcesMovement)
    {
    }

    private static final class Frame
    {
        private final long id;
        private final Map<Integer, Map<MovementEffectType, EffectSnapshot>> effects = new HashMap<>();
        private final List<Command> commands = new ArrayList<>();
        private final List<MovementEffect> inputs = new ArrayList<>();
        /**
         * Entities whose state must be replayed starting from this frame.
         */
        private final Set<Integer> dirtyActors = new HashSet<>();

        private Frame(long id)
        {
            this.id = id;
        }
    }

    /**
     * Mutable counterpart of EffectSnapshot that is counted down frame by frame during replay.
     */
    private static final class ReplayValue
    {
        private final MovementEffect effect;
        private final long predictedFrame;
        private int remaining;
        private boolean present;

        private ReplayValue(MovementEffect effect, long predictedFrame, int remaining, boolean present)
        {
            this.effect = effect;
            this.predictedFrame = predictedFrame;
            this.remaining = remaining;
            this.present = present;
        }

        private EffectSnapshot capture()
        {
            return new EffectSnapshot(this.effect, this.predictedFrame, this.remaining, this.present);
        }

        private void countdown()
        {
            // An exhausted effect stays present for one more frame before it is dropped.
            if (this.remaining > 0) this.remaining--;
            else if (this.remaining == 0) this.present = false;
        }

        private EffectState snapshot(long frame)
        {
            // Not present yields frame - 1 so presentAt(frame) is false. Example: remaining 4 at
            // frame 20 keeps presence through 24.
            final long markerThrough = !this.present ? frame - 1 : this.remaining == -1 ? Long.MAX_VALUE : frame + this.remaining;
            return new EffectState(this.effect, this.predictedFrame, markerThrough, frame, this.remaining);
        }
    }
}
