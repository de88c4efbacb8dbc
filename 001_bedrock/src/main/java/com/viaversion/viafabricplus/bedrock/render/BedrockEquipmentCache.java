/*
 * Keeps one entry per equipment slot, built by a supplier only when the slot's identity object
 * changes, together with the age at which it was built.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.entity.EquipmentSlot;

/**
 * What each equipment slot shows, with the age at which it was equipped, so an attachable's
 * animation starts when its item goes on and a value is built only when the item changes.
 */
final class BedrockEquipmentCache<T> {
    /**
     * An EnumMap keyed by slot; an absent slot means nothing is shown there or the last build
     * failed.
     */
    private final Map<EquipmentSlot, Entry<T>> entries = new EnumMap<>(EquipmentSlot.class);

    /// The slot's entry for the identity, building it when the identity changed; null when the
    /// identity is null or nothing could be built.
    Entry<T> update(final EquipmentSlot slot, final Object identity, final float ageInTicks, final Supplier<T> value) {
        if (identity == null) {
            this.entries.remove(slot);
            return null;
        }
        final Entry<T> current = this.entries.get(slot);
        // Equal identities reuse the entry, so equippedAt stays at the first sighting and the
        // animation keeps running.
        if (current != null && Objects.equals(current.identity, identity)) return current;
        final T built = value.get();
        // A failed build leaves the slot empty, so the supplier runs again on the next call.
        if (built == null) {
            this.entries.remove(slot);
            return null;
        }
        final Entry<T> entry = new Entry<>(identity, built, ageInTicks);
        this.entries.put(slot, entry);
        return entry;
    }

    record Entry<T>(Object identity, T value, float equippedAt) {
        /// Seconds since the item was equipped; 40 ticks give 2.0.
        float elapsed(final float ageInTicks) {
            // Clamped at 0, so an age earlier than equippedAt never gives negative time.
            return Math.max(0.0F, ageInTicks - this.equippedAt) / 20.0F;
        }
    }
}
