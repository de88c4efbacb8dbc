// Stand-in for the game's net.minecraft.world.item.Item: a kind of item, its default components and how it is used.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.Consumable;

public class Item {

    private final Map<DataComponentType<?>, Object> components;
    private final ItemUseAnimation useAnimation;
    private final int useDuration;

    /** Registers the item under its id with its default components, use animation and use duration in ticks. */
    public Item(final Identifier id, final Map<DataComponentType<?>, Object> components, final ItemUseAnimation useAnimation, final int useDuration) {
        this.components = Map.copyOf(components);
        this.useAnimation = useAnimation;
        this.useDuration = useDuration;
        // Creating an item here also registers it under the id; the game's Item constructor
        // registers nothing, and items are registered separately.
        BuiltInRegistries.ITEM.register(ResourceKey.create(Registries.ITEM, id), this);
    }

    public Map<DataComponentType<?>, Object> components() {
        return this.components;
    }

    /** The consumable animation if the stack is consumable, else the item's. */
    public ItemUseAnimation getUseAnimation(final ItemStack stack) {
        final Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.animation() : this.useAnimation;
    }

    public int getUseDuration(final ItemStack stack, final LivingEntity user) {
        final Consumable consumable = stack.get(DataComponents.CONSUMABLE);
        return consumable != null ? consumable.consumeTicks() : this.useDuration;
    }

    public boolean useOnRelease(final ItemStack stack) {
        return false;
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }
}
