/*
 * Holds one actor's captured physics values for rollback and replay. Capture hooks add values
 * through a Builder, each with a key and a restore callback, and each marked either diffed or
 * snapshot-only; build freezes them in insertion order. restore writes everything back for a
 * rollback. changesSince compares against an earlier state of the same actor and packages only the
 * diffed values that differ, as runnables to apply later.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;

/**
 * The captured physical values of one actor, each with the callback that writes it back. Keys are
 * enum constants of the capturing class, so one state can hold the fields of several classes.
 */
public final class PhysicalState {
    private final Entity actor;
    private final Map<Enum<?>, Value<?>> values;

    private PhysicalState(final Entity actor, final Map<Enum<?>, Value<?>> values) {
        this.actor = actor;
        this.values = values;
    }

    public static Builder builder(final Entity actor) {
        return new Builder(actor);
    }

    /**
     * Writes every value back in capture order.
     */
    public void restore() {
        this.values.values().forEach(Value::apply);
    }

    /**
     * The captured values that are new or differ from the previous state of the same actor. Values
     * under server authority are left out, because their changes reach replay as recorded
     * commands of their own.
     */
    public Changes changesSince(final PhysicalState previous) {
        final List<Runnable> changed = new ArrayList<>();
        this.values.forEach((key, value) -> {
            // A previous state of a different actor gives no baseline, so every diffed value
            // counts as changed.
            final Value<?> before = previous.actor == this.actor ? previous.values.get(key) : null;
            // Values are compared with Objects.equals: a captured 0.5 against a previous 0.5 is
            // dropped, while a key absent before is always included.
            if (value.diffed && (before == null || !Objects.equals(before.value, value.value))) {
                changed.add(value::apply);
            }
        });
        return new Changes(List.copyOf(changed));
    }

    public record Changes(List<Runnable> values) {
        public void apply() {
            this.values.forEach(Runnable::run);
        }
    }

    public static final class Builder {
        private final Entity actor;
        private final Map<Enum<?>, Value<?>> values = new LinkedHashMap<>();

        private Builder(final Entity actor) {
            this.actor = actor;
        }

        /**
         * A value of the actor's own physics: restored on rollback and re-applied when it changed
         * between frames.
         */
        public <T> Builder capture(final Enum<?> key, final T value, final Consumer<T> restore) {
            // Putting an existing key again replaces its value but keeps its first position in the
            // restore order.
            this.values.put(key, new Value<>(value, restore, true));
            return this;
        }

        /**
         * A value under server authority: restored on rollback only.
         */
        public <T> Builder snapshot(final Enum<?> key, final T value, final Consumer<T> restore) {
            this.values.put(key, new Value<>(value, restore, false));
            return this;
        }

        public PhysicalState build() {
            // The map is copied, so a builder used again after build does not change states
            // already built.
            return new PhysicalState(this.actor, new LinkedHashMap<>(this.values));
        }
    }

    private record Value<T>(T value, Consumer<T> restore, boolean diffed) {
        private void apply() {
            this.restore.accept(this.value);
        }
    }
}
