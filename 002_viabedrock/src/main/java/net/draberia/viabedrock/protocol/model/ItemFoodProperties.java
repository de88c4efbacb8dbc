/*
 * Holds an item's food and use-animation settings read from component data and converts them into
 * the Java food and consumable item components.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.NumberTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.viaversion.api.minecraft.Holder;
import com.viaversion.viaversion.api.minecraft.SoundEvent;
import com.viaversion.viaversion.api.minecraft.item.data.FoodProperties1_21_2;
import com.viaversion.viaversion.api.minecraft.item.data.consumable.Consumable1_21_2;
import com.viaversion.viaversion.api.minecraft.item.data.consumable.ConsumeEffect;

public record ItemFoodProperties(
    boolean food,
    boolean canAlwaysEat,
    boolean useModifiers,
    int nutrition,
    float saturationModifier,
    String useAnimation
) {

    /**
     * Non-food default with the "none" animation, which javaConsumable maps to animation 0.
     */
    public static final ItemFoodProperties NONE = new ItemFoodProperties(false, false, false, 0, 0, "none");

    public ItemFoodProperties withComponentData(final CompoundTag components, final boolean componentBased) {
        // use_modifiers and use_animation only count for component-based items, while a food
        // component is read for any item.
        final boolean useModifiers = this.useModifiers
            || componentBased && components.get("minecraft:use_modifiers") instanceof CompoundTag;
        final String useAnimation = componentBased
            && components.get("minecraft:use_animation") instanceof CompoundTag modifier
            && modifier.get("value") instanceof StringTag tag ? tag.getValue() : this.useAnimation;
        // A food component replaces all food values; missing keys fall back to false and 0.
        if (components.get("minecraft:food") instanceof final CompoundTag properties) {
            return new ItemFoodProperties(
                true,
                properties.get("can_always_eat") instanceof ByteTag tag && tag.asByte() != 0,
                useModifiers,
                properties.get("nutrition") instanceof NumberTag tag ? tag.asInt() : 0,
                properties.get("saturation_modifier") instanceof NumberTag tag ? tag.asFloat() : 0,
                useAnimation
            );
        }
        // Returns the same instance when nothing changed.
        return useModifiers == this.useModifiers && useAnimation.equals(this.useAnimation)
            ? this : new ItemFoodProperties(this.food, this.canAlwaysEat, useModifiers, this.nutrition, this.saturationModifier, useAnimation);
    }

    public boolean allowsUse(final float hunger, final float maximumHunger, final boolean instantBuild) {
        // Non-food, always-edible, use-modifier and instant-build cases bypass the hunger check;
        // otherwise hunger must be below its maximum.
        return !this.food || this.canAlwaysEat || this.useModifiers || instantBuild || hunger < maximumHunger;
    }

    public FoodProperties1_21_2 javaComponent() {
        // Saturation is nutrition × 2 × modifier, e.g. 4 and 0.6 give 4.8; use modifiers also make
        // the item always edible.
        return new FoodProperties1_21_2(this.nutrition, this.nutrition * 2f * this.saturationModifier, this.canAlwaysEat || this.useModifiers);
    }

    public Consumable1_21_2 javaConsumable(final Integer useDuration) {
        // "eat" maps to 1, "drink" to 2 and anything else to 0; drink picks the drink sound, the
        // rest the eat sound.
        final int animation = switch (this.useAnimation) {
            case "eat" -> 1;
            case "drink" -> 2;
            default -> 0;
        };
        final String sound = animation == 2 ? "minecraft:entity.generic.drink" : "minecraft:entity.generic.eat";
        // The duration is divided by 20 to get seconds, e.g. 32 gives 1.6; null gives 0.
        return new Consumable1_21_2(
            useDuration == null ? 0 : useDuration / 20f,
            animation,
            Holder.of(new SoundEvent(sound, null)),
            animation == 1,
            new ConsumeEffect[0]
        );
    }
}
