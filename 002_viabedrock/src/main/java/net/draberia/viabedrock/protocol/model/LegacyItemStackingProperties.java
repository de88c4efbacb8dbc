/*
 * Stacking data of a legacy item. It starts from DEFAULT and is updated by reading
 * minecraft:max_stack_size and minecraft:durability from component data.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;

/**
 * Stacking of a legacy item. An item with a maximum damage above 0 is damageable and keeps its
 * damage in the user data.
 */
public record LegacyItemStackingProperties(int maxStackSize, int maximumDamage) implements ItemStackingProperties {

    /**
     * 64 per stack and maximum damage 0, so a default item is not damageable.
     */
    public static final LegacyItemStackingProperties DEFAULT = new LegacyItemStackingProperties(64, 0);

    /**
     * Legacy items read minecraft:max_stack_size and minecraft:durability's max_durability.
     */
    @Override
    public LegacyItemStackingProperties withComponentData(final CompoundTag components) {
        final Integer maximum = ItemStackingProperties.number(components, "minecraft:max_stack_size", "value");
        final Integer damage = ItemStackingProperties.number(components, "minecraft:durability", "max_durability");
        // A missing value keeps the current one, so data with only max_durability 250 applied to
        // DEFAULT gives (64, 250).
        return new LegacyItemStackingProperties(maximum != null ? maximum : this.maxStackSize, damage != null ? damage : this.maximumDamage);
    }

}
