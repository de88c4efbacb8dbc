/*
 * Keeps a bounded run of consecutive frames of captured state so that later corrections can be
 * applied to a past frame and the frames after it re-simulated. Each frame is opened with begin,
 * collects physics steps and external commands, and is closed with complete, which captures its
 * after state. Commands are scheduled against a frame id. When a frame is dirty or holds a dirty
 * command that applies, replay restores the earliest such frame, reapplies outside changes,
 * commands and recorded steps frame by frame, and recaptures each state.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.SequencedMap;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.LongConsumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.draberia.viabedrock.api.model.MovementCorrectionTiming;

public final class PhysicalReplayHistory<S> {
    private final int capacity;
    private final Supplier<S> capture;
    private final UnaryOperator<S> recapture;
    private final Consumer<S> restore;
    /**
     * Given the previous frame's after state and a new before state, returns an action that
     * reapplies what changed outside physics between the two frames.
     */
    private final BiFunction<S, S, Runnable> changes;
    private final Predicate<S> valid;
    private final LongConsumer beginReplayFrame;
    private final LongConsumer applyFrameCommands;
    /**
     * Insertion order equals ascending frame ids, because begin appends only the next consecutive
     * frame and clears otherwise.
     */
    private final SequencedMap<Long, Frame<S>> frames = new LinkedHashMap<>();
    /**
     * Commands for the frame after the last completed one, held until that frame begins.
     */
    private final List<Command<S>> pending = new ArrayList<>();
    // Groups of commands that belong to completed frames, kept until the next replay or clear.
    private final Set<Object> historicalCommandGroups = new HashSet<>();
    private Frame<S> open;
    private long completed = -1;

    public PhysicalReplayHistory(
        final int capacity,
        final Supplier<S> capture,
        final UnaryOperator<S> recapture,
        final Consumer<S> restore,
        final BiFunction<S, S, Runnable> changes,
        final Predicate<S> valid,
        final LongConsumer beginReplayFrame,
        final LongConsumer applyFrameCommands
    ) {
        // For example, 0 becomes 1 and 5000 becomes 1000.
        this.capacity = Math.clamp(capacity, 1, 1000);
        this.capture = capture;
        this.recapture = recapture;
        this.restore = restore;
        this.changes = changes;
        this.valid = valid;
        this.beginReplayFrame = beginReplayFrame;
        this.applyFrameCommands = applyFrameCommands;
    }

    public void begin(final long frame) {
        // Calling begin again for the frame already open is a no-op.
        if (open != null && open.id == frame) return;
        if (frame < 0) throw new IllegalArgumentException("Negative physical frame");
        // An unfinished open frame or a gap ends continuity: with 7 completed, begin(9) clears the
        // history while begin(8) extends it. An empty history accepts any frame.
        if (open != null || (!frames.isEmpty() && frame != completed + 1)) clear();

        final var state = capture.get();
        // After a clear, completed is -1 and no frame matches, so the external action does
        // nothing.
        final var previous = frames.get(completed);
        final var external = previous == null ? (Runnable) (() -> {
        }) : changes.apply(previous.after, state);
        open = new Frame<>(frame, state, external);
        frames.put(frame, open);
        open.commands.addAll(pending);
        pending.clear();
        // The new frame is newest and capacity is at least 1, so eviction removes only older
        // frames.
        while (frames.size() > capacity) {
            frames.pollFirstEntry();
        }
    }

    public void admitExternal(final List<Runnable> commands) {
        // Ignored while no frame is open.
        if (open != null) open.externalCommands.addAll(commands);
    }

    public void record(final Runnable physicalStep) {
        if (open != null) open.steps.add(physicalStep);
    }

    public void complete(final long frame) {
        // A frame id that does not match the open frame is ignored.
        if (open == null || open.id != frame) return;
        open.after = capture.get();
        // Commands that reach a completed frame mark their groups as historical.
        open.commands.forEach(command -> retainGroup(command.group));
        completed = frame;
        open = null;
    }

    public boolean markDirty(final long frame) {
        final var target = frames.get(frame);
        // False when the frame was evicted or never recorded.
        if (target == null) return false;
        target.dirty = true;
        return true;
    }

    public long oldestFrame() {
        return frames.isEmpty() ? -1 : frames.firstEntry().getKey();
    }

    public long completedFrame() {
        return completed;
    }

    /**
     * Returns the state taken after commands were applied, which equals before until a replay
     * recaptures it.
     */
    public S before(final long frame) {
        final var value = frames.get(frame);
        return value == null ? null : value.beforePhysics;
    }

    public boolean hasHistoricalCommands(final Object group) {
        return historicalCommandGroups.contains(group);
    }

    private void retainGroup(final Object group) {
        if (group != null) historicalCommandGroups.add(group);
    }

    public boolean schedule(
        final long frame,
        final Predicate<S> applicable,
        final Runnable command,
        final boolean dirty
    ) {
        return schedule(frame, applicable, command, dirty, null);
    }

    public boolean schedule(
        final long frame,
        final Predicate<S> applicable,
        final Runnable command,
        final boolean dirty,
        final Object group
    ) {
        final var target = frames.get(frame);
        if (target != null) {
            target.commands.add(new Command<>(applicable, command, dirty, group));
            // Scheduling onto an already completed frame makes the group historical at once.
            if (target.after != null) retainGroup(group);
            return true;
        }
        // With 7 completed and nothing open, schedule(8) is queued and forced dirty, so frame 8
        // qualifies for replay once it completes.
        if (!frames.isEmpty() && frame == completed + 1 && open == null) {
            pending.add(new Command<>(applicable, command, true, group));
            return true;
        }
        // Frames outside the history and not next in line are rejected.
        return false;
    }

    public boolean scheduleMotion(
        final MovementCorrectionTiming timing,
        final Predicate<S> applicable,
        final Runnable action
    ) {
        // A null placement means the timing fits no frame in history.
        final var placement = timing.locateMotion(oldestFrame(), completedFrame());
        return placement != null && schedule(
            placement.frame(),
            applicable,
            action,
            placement.dirty() || placement.pending()
        );
    }

    public boolean needsReplay() {
        // Commands count only on completed frames and only when applicable to the frame's before
        // state; this matches replay's search for the first frame.
        return frames.values().stream().anyMatch(frame -> frame.dirty || (frame.after != null
            && frame.commands.stream().anyMatch(command -> command.dirty && command.applicable.test(frame.before))));
    }

    public boolean replay() {
        final var first = frames.values().stream()
            .filter(frame -> frame.dirty || (frame.after != null
                && frame.commands.stream().anyMatch(command -> command.dirty && command.applicable.test(frame.before))))
            .findFirst().orElse(null);
        if (first == null) return false;
        // If any state from the first dirty frame on fails validation, the whole history is
        // dropped rather than partly replayed.
        if (frames.values().stream()
            .filter(frame -> frame.id >= first.id)
            .anyMatch(frame -> !valid.test(frame.before) || (frame.after != null && !valid.test(frame.after)))) {
            clear();
            return false;
        }

        beginReplayFrame.accept(first.id);
        // Only the first frame starts from its stored state; later frames continue from the
        // replayed result, with outside changes reapplied and before recaptured.
        restore.accept(first.before);
        for (final var frame : frames.values()) {
            if (frame.id < first.id) continue;
            if (frame != first) beginReplayFrame.accept(frame.id);
            if (frame != first) {
                frame.external.run();
                frame.externalCommands.forEach(Runnable::run);
                frame.before = recapture.apply(frame.before);
            }
            applyFrameCommands.accept(frame.id);
            if (frame.after != null) {
                // Commands run only on completed frames, and each one is un-dirtied even when it
                // does not apply.
                frame.commands.forEach(command -> {
                    if (command.applicable.test(frame.before)) command.action.run();
                    command.dirty = false;
                });
            }
            frame.beforePhysics = recapture.apply(frame.before);
            // The open frame is re-run only up to its before-physics state because it has no after
            // state yet.
            if (frame.after != null) {
                frame.steps.forEach(Runnable::run);
                frame.after = recapture.apply(frame.after);
            }
            frame.dirty = false;
        }
        // Historical groups reset after each replay and start collecting again as frames complete.
        historicalCommandGroups.clear();
        return true;
    }

    public void clear() {
        frames.clear();
        pending.clear();
        historicalCommandGroups.clear();
        open = null;
        completed = -1;
    }

    /**
     * One frame in history; after stays null until complete is called.
     */
    private static final class Frame<S> {
        private final long id;
        private S before;
        private S beforePhysics;
        private S after;
        private final Runnable external;
        private final List<Runnable> externalCommands = new ArrayList<>();
        private final List<Runnable> steps = new ArrayList<>();
        private final List<Command<S>> commands = new ArrayList<>();
        private boolean dirty;

        private Frame(final long id, final S before, final Runnable external) {
            this.id = id;
            this.before = before;
            this.beforePhysics = before;
            this.external = external;
        }
    }

    private static final class Command<S> {
        private final Predicate<S> applicable;
        private final Runnable action;
        private final Object group;
        private boolean dirty;

        private Command(
            final Predicate<S> applicable,
            final Runnable action,
            final boolean dirty,
            final Object group
        ) {
            this.applicable = applicable;
            this.action = action;
            this.group = group;
            this.dirty = dirty;
        }
    }
}
