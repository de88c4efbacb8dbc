// Stand-in for the game's net.minecraft.core.component.DataComponents: the item components the mod reads.
package net.minecraft.core.component;

import net.minecraft.resources.Identifier;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.CustomModelData;
import net.minecraft.world.item.component.UseEffects;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.BannerPatternLayers;

/**
 * Each type here is built from its name alone and put in no registry, unlike the game, which
 * registers every component type in its built-in registry.
 */
public final class DataComponents {

    public static final DataComponentType<CustomData> CUSTOM_DATA = type("custom_data");
    public static final DataComponentType<Integer> MAX_STACK_SIZE = type("max_stack_size");
    public static final DataComponentType<Integer> MAX_DAMAGE = type("max_damage");
    public static final DataComponentType<Integer> DAMAGE = type("damage");
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = type("enchantments");
    public static final DataComponentType<Consumable> CONSUMABLE = type("consumable");
    public static final DataComponentType<FoodProperties> FOOD = type("food");
    public static final DataComponentType<UseEffects> USE_EFFECTS = type("use_effects");
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = type("bundle_contents");
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = type("charged_projectiles");
    public static final DataComponentType<Identifier> ITEM_MODEL = type("item_model");
    public static final DataComponentType<CustomModelData> CUSTOM_MODEL_DATA = type("custom_model_data");
    public static final DataComponentType<DyeColor> BASE_COLOR = type("base_color");
    public static final DataComponentType<BannerPatternLayers> BANNER_PATTERNS = type("banner_patterns");

    private DataComponents() {
    }

    private static <T> DataComponentType<T> type(final String name) {
        return new DataComponentType<>(Identifier.parse(name));
    }
}
