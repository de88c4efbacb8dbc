/*
 * Animates items moving between slots by comparing two snapshots of a slot list. update works out
 * what each slot lost and gained, matches each gaining slot with the first losing slot that holds
 * the same item and components, and queues a flight for the moved count between the two slots'
 * anchors. frames then interpolates every queued flight linearly and drops the finished ones. The
 * flights list is the only state the two calls share.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

/**
 * Items flying from the slot they left to the slot they arrived in, as between two refreshes of a
 * native inventory screen.
 */
final class NativeInventoryFlights {
    /**
     * Flight length in the same units as the now timestamps; progress is the elapsed time divided
     * by this.
     */
    private static final long DURATION = 150_000_000L;
    /**
     * Caps the queued flights; matches found past the cap still use up source counts but start no
     * flight.
     */
    private static final int MAX_FLIGHTS = 64;
    private final List<Flight> flights = new ArrayList<>();

    /**
     * Pairs each slot that lost items with a slot that gained the same item, and starts a flight
     * for the moved count. Slots without an anchor are skipped.
     */
    void update(final List<ItemStack> previous, final List<ItemStack> current, final Map<Integer, Anchor> anchors, final long now) {
        // Snapshots of different lengths cannot be compared slot by slot, so no flights start.
        if (previous.size() != current.size()) return;
        final List<Change> sources = new ArrayList<>();
        final List<Change> targets = new ArrayList<>();
        for (int slot = 0; slot < current.size(); slot++) {
            final ItemStack before = previous.get(slot);
            final ItemStack after = current.get(slot);
            final boolean same = !before.isEmpty() && !after.isEmpty() && ItemStack.isSameItemSameComponents(before, after);
            // Example: 10 of an item becoming 4 of the same item loses 6 and gains nothing; 10
            // becoming 3 of a different item loses all 10 and gains 3.
            final int lost = before.isEmpty() ? 0 : same ? before.getCount() - after.getCount() : before.getCount();
            final int gained = after.isEmpty() ? 0 : same ? after.getCount() - before.getCount() : after.getCount();
            if (lost > 0) sources.add(new Change(slot, before, lost));
            if (gained > 0) targets.add(new Change(slot, after, gained));
        }
        for (final Change target : targets) {
            for (final Change source : sources) {
                // Each gaining slot takes from the first matching source only, so a gain fed by
                // two slots animates just one of them, and target counts are never reduced.
                if (source.count <= 0 || !ItemStack.isSameItemSameComponents(source.stack, target.stack)) continue;
                final Anchor from = anchors.get(source.slot);
                final Anchor to = anchors.get(target.slot);
                // Example: a source that lost 6 feeding a target that gained 4 moves 4 and leaves
                // 2 for later targets.
                final int moved = Math.min(source.count, target.count);
                source.count -= moved;
                // The source count is used up even when an anchor is missing, so a slot that is
                // not drawn still consumes its share.
                if (from != null && to != null && this.flights.size() < MAX_FLIGHTS) {
                    this.flights.add(new Flight(target.stack.copyWithCount(moved), from, to, now));
                }
                break;
            }
        }
    }

    /**
     * The flights still under way at this time; finished ones are dropped.
     */
    Iterable<Frame> frames(final long now) {
        // Flights are removed once elapsed reaches DURATION, so a kept flight never sits exactly
        // on its end position.
        this.flights.removeIf(flight -> now - flight.start >= DURATION);
        final List<Frame> frames = new ArrayList<>();
        for (final Flight flight : this.flights) {
            // The clamp holds progress at 0 if now is earlier than a flight's start. Example:
            // halfway from x 10 to x 30 draws at x 20.
            final float progress = Math.clamp((float) (now - flight.start) / DURATION, 0.0F, 1.0F);
            frames.add(new Frame(
                flight.from.x() + (flight.to.x() - flight.from.x()) * progress,
                flight.from.y() + (flight.to.y() - flight.from.y()) * progress,
                flight.from.scale() + (flight.to.scale() - flight.from.scale()) * progress,
                flight.stack
            ));
        }
        return frames;
    }

    /**
     * Where a slot's item is drawn, with its size relative to a 16-pixel item.
     */
    record Anchor(float x, float y, float scale) {
    }

    record Frame(float x, float y, float scale, ItemStack stack) {
    }

    private record Flight(ItemStack stack, Anchor from, Anchor to, long start) {
    }

    private static final class Change {
        private final int slot;
        private final ItemStack stack;
        /**
         * Mutable because update subtracts each moved amount from a source's remaining count.
         */
        private int count;

        private Change(final int slot, final ItemStack stack, final int count) {
            this.slot = slot;
            this.stack = stack;
            this.count = count;
        }
    }
}
