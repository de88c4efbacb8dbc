/*
 * Swaps live client values for recorded ones while physics ticks are re-simulated on the current
 * thread. PhysicalStep.record runs a tick live with RECORDING set, so the hooks below capture
 * input polls, item use, food eligibility and collision caches into the step; equipment, camera
 * and game time are captured when the step is built. Between enter and closing the returned Scope,
 * CURRENT holds shared overrides. Each PhysicalStep.replay makes its step the source for those
 * hooks and throws when code asks for something the recording lacks.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.ClientInput;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerModeMessage;

public final class PhysicalReplayContext {
    /**
     * Replay state for this thread; it is non-null only between enter and closing the returned
     * Scope, and it takes precedence over RECORDING in inputStep.
     */
    private static final ThreadLocal<State> CURRENT = new ThreadLocal<>();
    /**
     * Step whose live run is being captured on this thread; record restores the previous value
     * afterwards, so nested recordings unwind correctly.
     */
    private static final ThreadLocal<PhysicalStep> RECORDING = new ThreadLocal<>();

    private PhysicalReplayContext() {
    }

    /**
     * A second enter on the same thread throws before touching CURRENT, so at most one replay runs
     * per thread.
     */
    public static Scope enter(final Level level, final Connection connection, final Set<Entity> predictedActors) {
        if (CURRENT.get() != null) throw new IllegalStateException("Physical replay is already running");
        CURRENT.set(new State(level, connection, predictedActors));
        // Scope has a single abstract method, so CURRENT::remove can serve as it; closing the
        // scope, for example in try-with-resources, ends the replay.
        return CURRENT::remove;
    }

    public static boolean replaying() {
        return CURRENT.get() != null;
    }

    public static boolean predicts(final Entity actor) {
        final var state = CURRENT.get();
        // While a step replays, its own predicted set decides; between steps within a replay, the
        // set passed to enter decides.
        return state != null && (state.step == null ? state.actors : state.step.predictedActors).contains(actor);
    }

    public static boolean recording() {
        return RECORDING.get() != null;
    }

    public static boolean suppressesNetwork(final Connection connection) {
        final var state = CURRENT.get();
        // Compared by reference, so only the connection given to enter is silenced, and only while
        // replaying.
        return state != null && state.connection == connection;
    }

    public static PlayerInputPermissions permissions(final PlayerInputPermissions live) {
        final var state = CURRENT.get();
        // A null restored value counts as "not overridden" and falls back to the live permissions.
        return state != null && state.permissions != null ? state.permissions : live;
    }

    public static void restorePermissions(final PlayerInputPermissions value) {
        // Needs an active replay because CURRENT.get() is used without a null check; restoring
        // null makes permissions() return live values again.
        CURRENT.get().permissions = value;
    }

    public static GameType gameMode(final GameType live) {
        final var state = CURRENT.get();
        return state != null && state.gameMode != null ? state.gameMode : live;
    }

    public static GameType gameMode(final Player player, final GameType live) {
        final var state = CURRENT.get();
        // Only the local player from Minecraft.getInstance() gets the replayed mode; any other
        // player keeps its live mode.
        return state != null && state.gameMode != null && player == Minecraft.getInstance().player
                ? state.gameMode : live;
    }

    public static void restoreGameMode(final GameType value) {
        CURRENT.get().gameMode = value;
    }

    public static PlayerModeMessage.State playerMode(final PlayerModeMessage.State live) {
        final var state = CURRENT.get();
        // A separate flag is used instead of a null check, so a restored null state still
        // overrides the live one.
        return state != null && state.playerModeSet ? state.playerMode : live;
    }

    public static void restorePlayerMode(final PlayerModeMessage.State value) {
        final var state = CURRENT.get();
        state.playerMode = value;
        state.playerModeSet = true;
    }

    public static Entity camera(final Entity liveCamera) {
        final var state = CURRENT.get();
        // Outside a step, including between steps of a replay, the live camera is returned.
        return state != null && state.step != null ? state.step.camera : liveCamera;
    }

    public static void recordItemUse(final Entity actor, final PhysicalItemUse use) {
        final var step = RECORDING.get();
        // No-op unless recording; a second use recorded for the same actor in one step replaces
        // the first.
        if (step != null) step.itemUse.put(actor, use);
    }

    public static PhysicalItemUse itemUse(final Entity actor) {
        final var state = CURRENT.get();
        // containsKey is checked instead of testing get() for null, so a recorded null use is
        // returned rather than rejected.
        if (state == null || state.step == null || !state.step.itemUse.containsKey(actor)) {
            throw new IllegalStateException("Historical physics requested unrecorded item-use input");
        }
        return state.step.itemUse.get(actor);
    }

    public static void recordFoodEligibility(final FoodData food) {
        final var step = RECORDING.get();
        // Stores the hasEnoughFood result at recording time, keyed by the FoodData object's
        // identity.
        if (step != null) step.foodEligibility.put(food, food.hasEnoughFood());
    }

    public static boolean foodEligibility(final FoodData food, final boolean live) {
        final var state = CURRENT.get();
        if (state == null || state.step == null) return live;
        final var eligible = state.step.foodEligibility.get(food);
        if (eligible == null) throw new IllegalStateException("Historical physics requested unrecorded food eligibility");
        return eligible;
    }

    public static ItemStack equipment(final LivingEntity actor, final EquipmentSlot slot) {
        final var state = CURRENT.get();
        // Null means "no recorded value", either outside a step or for an actor that was not a
        // LivingEntity in the step's actor list.
        if (state == null || state.step == null) return null;
        final var equipment = state.step.equipment.get(actor);
        // The constructor filled every slot, so get(slot) is non-null; copying it keeps the stored
        // snapshot unchanged for later replays of the same step.
        return equipment == null ? null : equipment.get(slot).copy();
    }

    public static void frame(final long frame) {
        CURRENT.get().frame = frame;
    }

    /**
     * Reports the frame before the one set by frame(); for example frame(10) gives 9, and before
     * any frame() call the initial -1 gives -2.
     */
    public static long completedFrame(final long liveFrame) {
        final var state = CURRENT.get();
        return state == null ? liveFrame : state.frame - 1;
    }

    public static Long gameTime(final Level level) {
        final var state = CURRENT.get();
        // Boxed so null can mean "use live time"; only the level given to enter is overridden.
        return state != null && state.level == level && state.step != null ? state.step.gameTime : null;
    }

    public static NativeActorMessage.Snapshot actor(
        final UUID uuid,
        final Supplier<NativeActorMessage.Snapshot> live
    ) {
        final var state = CURRENT.get();
        // The live supplier is called only when no override exists, and a stored null snapshot is
        // still returned as the override.
        return state != null && state.metadata.containsKey(uuid) ? state.metadata.get(uuid) : live.get();
    }

    public static void actor(final UUID uuid, final NativeActorMessage.Snapshot value) {
        CURRENT.get().metadata.put(uuid, value);
    }

    /**
     * During replay, a predicted actor gets one cache per step replay, seeded from its current
     * position and the snapshot taken at recording; while recording, the cache starts without a
     * snapshot. Null is returned for unpredicted actors or when neither mode is active.
     */
    public static PhysicalCollisionCache collisions(final Entity actor) {
        final var state = CURRENT.get();
        if (state != null) {
            return state.step == null || !state.step.predictedActors.contains(actor) ? null
                : state.collisions.computeIfAbsent(actor, ignored -> new PhysicalCollisionCache(
                    PhysicalCollisions.position(actor.position()),
                    state.step.collisionInputs.get(actor)
                ));
        }
        final var step = RECORDING.get();
        return step == null || !step.predictedActors.contains(actor) ? null
            : step.collisions.computeIfAbsent(actor, ignored -> new PhysicalCollisionCache(
                PhysicalCollisions.position(actor.position()),
                null
            ));
    }

    /**
     * Lets an input be polled ahead of a predicted vehicle's tick; the input is remembered in
     * earlyInputs so the later poll() for it is skipped, and calling this twice polls only once.
     * Returns false when the caller should poll normally.
     */
    public static boolean pollBeforeVehicle(final Entity vehicle, final ClientInput input, final Runnable livePoll) {
        final var step = inputStep();
        if (step == null || !step.predictedActors.contains(vehicle)) return false;
        if (step.earlyInputs.add(input)) pollValue(input, livePoll);
        return true;
    }

    public static void poll(final ClientInput input, final Runnable livePoll) {
        final var step = inputStep();
        // Removing the early marker both skips this poll and rearms the input for the next step.
        if (step == null || !step.earlyInputs.remove(input)) pollValue(input, livePoll);
    }

    private static PhysicalStep inputStep() {
        final var state = CURRENT.get();
        return state != null ? state.step : RECORDING.get();
    }

    /**
     * While replaying, recorded inputs are restored strictly in capture order by the poll index,
     * so the historical run must poll in the same order as the live run. While recording, the live
     * poll runs first and its result is then captured.
     */
    private static void pollValue(final ClientInput input, final Runnable livePoll) {
        final var state = CURRENT.get();
        if (state != null) {
            if (state.step == null || state.poll >= state.step.inputs.size()) {
                // For example, with three recorded polls, a fourth request throws here.
                throw new IllegalStateException("Historical physics requested an unrecorded input poll");
            }
            state.step.inputs.get(state.poll++).restore(input);
            return;
        }
        livePoll.run();
        final var step = RECORDING.get();
        if (step != null) step.inputs.add(PhysicalInput.capture(input));
    }

    /**
     * Narrows close() so it declares no checked exception and try-with-resources needs no catch.
     */
    public interface Scope extends AutoCloseable {
        @Override
        void close();
    }

    private static final class State {
        private final Level level;
        private final Connection connection;
        private final Set<Entity> actors;
        private final Map<UUID, NativeActorMessage.Snapshot> metadata = new HashMap<>();
        private PlayerInputPermissions permissions;
        private GameType gameMode;
        private PlayerModeMessage.State playerMode;
        private boolean playerModeSet;
        /**
         * Starts at -1 until frame() is called.
         */
        private long frame = -1;
        private PhysicalStep step;
        /**
         * Collision caches for the step being replayed, cleared when each step replay starts and
         * ends.
         */
        private final Map<Entity, PhysicalCollisionCache> collisions = new IdentityHashMap<>();
        /**
         * Index of the next recorded input to restore in the current step.
         */
        private int poll;

        private State(final Level level, final Connection connection, final Set<Entity> actors) {
            this.level = level;
            this.connection = connection;
            this.actors = actors;
        }
    }

    /**
     * One tick of physics that can be run live while capturing its inputs and later re-run against
     * those inputs.
     */
    public static final class PhysicalStep {
        private final long gameTime;
        private final Runnable run;
        private final Runnable historical;
        private final Set<Entity> predictedActors;
        private final Entity camera;
        private final Map<Entity, PhysicalItemUse> itemUse = new IdentityHashMap<>();
        private final Map<FoodData, Boolean> foodEligibility = new IdentityHashMap<>();
        private final Map<LivingEntity, Map<EquipmentSlot, ItemStack>> equipment = new IdentityHashMap<>();
        private final List<PhysicalInput> inputs = new ArrayList<>();
        private final Set<ClientInput> earlyInputs = Collections.newSetFromMap(new IdentityHashMap<>());
        private final Map<Entity, PhysicalCollisionCache.Snapshot> collisionInputs = new IdentityHashMap<>();
        private final Map<Entity, PhysicalCollisionCache> collisions = new IdentityHashMap<>();

        public PhysicalStep(
            final long gameTime,
            final Set<Entity> predictedActors,
            final Entity camera,
            final Iterable<Entity> actors,
            final Runnable run
        ) {
            // Uses the same runnable for both the live and the historical run.
            this(gameTime, predictedActors, camera, actors, run, run);
        }

        public PhysicalStep(
            final long gameTime,
            final Set<Entity> predictedActors,
            final Entity camera,
            final Iterable<Entity> actors,
            final Runnable run,
            final Runnable historical
        ) {
            this.gameTime = gameTime;
            this.run = run;
            this.historical = historical;
            // Identity-based copy, so later edits to the caller's set do not leak in and
            // membership is by reference rather than equals.
            final Set<Entity> owned = Collections.newSetFromMap(new IdentityHashMap<>());
            owned.addAll(predictedActors);
            this.predictedActors = Collections.unmodifiableSet(owned);
            this.camera = camera;
            // Equipment is copied when the step is built; entities that are not LivingEntity are
            // skipped and get no equipment override.
            actors.forEach(actor -> {
                if (!(actor instanceof LivingEntity living)) return;
                final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
                for (final EquipmentSlot slot : EquipmentSlot.values()) {
                    equipment.put(slot, living.getItemBySlot(slot).copy());
                }
                this.equipment.put(living, equipment);
            });
        }

        public void record() {
            final var previous = RECORDING.get();
            RECORDING.set(this);
            try {
                run.run();
            } finally {
                earlyInputs.clear();
                // Turns each cache built during the live run into a snapshot, which a later replay
                // passes to the new cache for the same actor.
                collisions.forEach((actor, cache) -> collisionInputs.put(actor, cache.snapshot()));
                collisions.clear();
                if (previous == null) RECORDING.remove();
                else RECORDING.set(previous);
            }
        }

        /**
         * Needs an active replay from enter, since state is used without a null check.
         */
        public void replay() {
            final var state = CURRENT.get();
            state.step = this;
            state.poll = 0;
            state.collisions.clear();
            try {
                historical.run();
                // Every recorded poll must be consumed; with five recorded and four polled, the
                // replay fails here.
                if (state.poll != inputs.size()) {
                    throw new IllegalStateException("Historical physics skipped a recorded input poll");
                }
            } finally {
                // Reset in finally so hooks fall back to live values even when the historical run
                // throws.
                earlyInputs.clear();
                state.step = null;
                state.poll = 0;
                state.collisions.clear();
            }
        }
    }
}
