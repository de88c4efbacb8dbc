/*
 * Combines storage-related item flags and limits, and overlays them with component data through
 * withComponentData, which returns a new record each time. complete tells whether the storage
 * flag, weight modifier and weight limit are all present.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

public record ItemStorageProperties(boolean storage, Integer modifier, Integer capacity, Integer viewableSlots, ItemStoragePolicy policy) {

    /**
     * No storage, no limits and no policy; registry lookups return this for items they cannot
     * resolve.
     */
    public static final ItemStorageProperties NONE = new ItemStorageProperties(false, null, null);

    public ItemStorageProperties(final boolean storage, final Integer modifier, final Integer capacity) {
        this(storage, modifier, capacity, null, null);
    }

    public ItemStorageProperties(final boolean storage, final Integer modifier, final Integer capacity, final Integer viewableSlots) {
        this(storage, modifier, capacity, viewableSlots, null);
    }

    public ItemStorageProperties withComponentData(final CompoundTag components) {
        // Once true, the storage flag stays true; component data can set it but never clear it.
        final boolean storage = this.storage || components.get("minecraft:storage_item") instanceof CompoundTag;
        return new ItemStorageProperties(
                storage,
                integer(components, "minecraft:storage_weight_modifier", "weight_in_storage_item", this.modifier),
                integer(components, "minecraft:storage_weight_limit", "max_weight_limit", this.capacity),
                integer(components, "minecraft:bundle_interaction", "num_viewable_slots", this.viewableSlots),
                components.get("minecraft:storage_item") instanceof final CompoundTag value
                        ? ItemStoragePolicy.fromComponent(value)
                        : this.policy
        );
    }

    /**
     * viewableSlots and policy are not needed for completeness.
     */
    public boolean complete() {
        return this.storage && this.modifier != null && this.capacity != null;
    }

    /**
     * An absent component keeps the previous value, but a present component without an int field
     * clears it to null; for example, a previous capacity of 64 with a storage_weight_limit
     * compound lacking max_weight_limit becomes null, making complete() false.
     */
    private static Integer integer(final CompoundTag components, final String component, final String field, final Integer previous) {
        if (!(components.get(component) instanceof final CompoundTag value)) return previous;
        return value.get(field) instanceof final IntTag integer ? integer.asInt() : null;
    }
}
