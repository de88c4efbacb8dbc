/*
 * Holds the stacking state of a component item and builds an updated copy from component data.
 * Each read returns a new record, leaving DEFAULT and earlier values unchanged.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;

/**
 * Stacking of a component item. componentMaximum is the maximum the components set, or null when
 * they set none.
 */
public record ComponentItemStackingProperties(int maxStackSize, Integer componentMaximum, boolean stackedByData, boolean damageable) implements ItemStackingProperties {

    /**
     * 64 per stack, no component maximum, not stacked by data and not damageable.
     */
    public static final ComponentItemStackingProperties DEFAULT = new ComponentItemStackingProperties(64, null, false, false);

    /**
     * minecraft:max_stack_size (or item_properties.max_stack_size) sets the maximum,
     * minecraft:stacked_by_data the data flag, and minecraft:durability makes the item
     * damageable. Missing components keep the earlier values.
     */
    @Override
    public ComponentItemStackingProperties withComponentData(final CompoundTag components) {
        Integer maximum = ItemStackingProperties.number(components, "minecraft:max_stack_size", "value");
        // The namespaced component wins; the item_properties fallback is read only when it is
        // missing.
        if (maximum == null && components.get("item_properties") instanceof final CompoundTag properties && properties.get("max_stack_size") instanceof final NumberTag value) {
            maximum = value.asInt();
        }
        final Integer stacked = ItemStackingProperties.number(components, "minecraft:stacked_by_data", "value");
        // Damageable only ever turns on: once it is set, later data without durability keeps it
        // set.
        final boolean damageable = this.damageable || components.get("minecraft:durability") instanceof CompoundTag;
        // A value that is found updates both the effective maximum and componentMaximum, so
        // max_stack_size 16 gives 16 and 16, while no value keeps 64 and null from DEFAULT. Any
        // non-zero stacked_by_data counts as true.
        return new ComponentItemStackingProperties(
                maximum != null ? maximum : this.maxStackSize,
                maximum != null ? maximum : this.componentMaximum,
                stacked != null ? stacked != 0 : this.stackedByData,
                damageable
        );
    }

}
