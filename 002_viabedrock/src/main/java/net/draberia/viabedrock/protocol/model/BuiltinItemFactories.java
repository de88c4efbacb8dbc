/*
 * Derives item properties from the shape of a vanilla identifier alone. definition works out stack
 * size, durability, armor slot, cooking, creative category and secondary description, and tags
 * works out item tags. maximumDamage feeds both the stack size and the equipment flag, so any
 * damageable item stacks to 1. Tool and armor tiers come from the name prefix, and the fixed sets
 * list the exceptions.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.util.Key;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;

/**
 * Built-in properties of vanilla items, derived from their identifiers.
 */
final class BuiltinItemFactories {

    /**
     * Names starting with cooked_ also count as food, both in definition and in tags.
     */
    private static final Set<String> FOOD = Set.of("apple", "golden_apple", "enchanted_golden_apple", "bread", "cookie", "melon_slice",
            "carrot", "golden_carrot", "potato", "baked_potato", "poisonous_potato", "beetroot", "pumpkin_pie", "dried_kelp", "sweet_berries",
            "glow_berries", "honey_bottle", "rotten_flesh", "spider_eye", "chorus_fruit", "beef", "porkchop", "chicken", "mutton", "rabbit",
            "cod", "salmon", "tropical_fish", "pufferfish", "mushroom_stew", "rabbit_stew", "beetroot_soup", "suspicious_stew");
    /**
     * Items that stack to 1 although they have no durability and no armor slot.
     */
    private static final Set<String> SINGLE = Set.of("potion", "splash_potion", "lingering_potion", "saddle", "cake", "enchanted_book",
            "written_book", "writable_book", "totem_of_undying", "minecart", "bundle", "mushroom_stew", "rabbit_stew", "beetroot_soup", "suspicious_stew");
    private static final Set<String> SIXTEEN = Set.of("ender_pearl", "snowball", "egg", "bucket", "banner", "honey_bottle", "armor_stand");
    private static final Set<String> OFFHAND = Set.of("shield", "totem_of_undying", "arrow", "firework_rocket", "filled_map", "nautilus_shell");
    private static final List<String> TIERS = List.of("wooden", "stone", "iron", "golden", "diamond", "netherite");
    /**
     * Durability per tier, in the same order as TIERS: wooden 59 up to netherite 2031.
     */
    private static final int[] TOOL_DAMAGE = {59, 131, 250, 32, 1561, 2031};
    private static final List<String> TOOLS = List.of("sword", "pickaxe", "axe", "shovel", "hoe");

    private BuiltinItemFactories() {
    }

    static Definition definition(final String identifier, final String block, final ItemVersion version) {
        // Every check below works on the path without the minecraft: namespace.
        final String name = Key.stripMinecraftNamespace(identifier);
        final ItemArmorData armor = ItemArmorData.vanilla(identifier);
        final int damage = maximumDamage(name, armor);
        // Stack size by priority: anything damageable, wearable or matching a single-item pattern
        // gets 1, then the sixteen set, signs and banners get 16, and everything else gets 64. For
        // example, "iron_sword" has damage 250 and gets 1, and "oak_sign" gets 16.
        final int stack = damage > 0 || armor.slot() >= 0 || SINGLE.contains(name) || name.endsWith("_bucket") || name.endsWith("_boat")
                || name.endsWith("_bed") || name.endsWith("_minecart") || name.startsWith("music_disc_") ? 1
                : SIXTEEN.contains(name) || name.endsWith("_sign") || name.endsWith("_banner") ? 16 : 64;
        // Equipment goes to creative category 3 and everything else to 4.
        final boolean equipment = armor.slot() >= 0 || TOOLS.stream().anyMatch(tool -> name.endsWith("_" + tool)) || damage > 0;
        return new Definition(
                new LegacyItemStackingProperties(stack, damage),
                new ItemCookingProperties(FOOD.contains(name) || name.startsWith("cooked_"), block, false),
                equipment ? 3 : 4,
                OFFHAND.contains(name),
                null,
                version,
                armor.slot() >= 0 ? armor.slot() : null,
                false,
                switch (name) {
                    case "potion", "splash_potion", "lingering_potion" -> SecondaryDescription.POTION;
                    case "arrow" -> SecondaryDescription.ARROW;
                    case "suspicious_stew" -> SecondaryDescription.STEW;
                    case "ominous_bottle" -> SecondaryDescription.OMINOUS;
                    // endsWith catches every dyed variant as well as the plain shulker_box.
                    default -> name.endsWith("shulker_box") ? SecondaryDescription.SHULKER : SecondaryDescription.COMMON;
                },
                new BuiltinItemName.Item()
        );
    }

    /**
     * Vanilla item tags by identifier shape, for example "minecraft:oak_planks" is in
     * "minecraft:planks" and "minecraft:iron_pickaxe" in "minecraft:is_pickaxe".
     */
    static List<String> tags(final String identifier) {
        final String name = Key.stripMinecraftNamespace(identifier);
        final List<String> tags = new ArrayList<>();
        // The word after the last underscore is the item kind; a name without an underscore gives
        // split -1 and the whole name as its kind.
        final int split = name.lastIndexOf('_');
        final String kind = name.substring(split + 1);
        // Math.max keeps the substring valid when there is no underscore. For "iron_pickaxe" the
        // prefix "iron" is a tier, which gives is_pickaxe, is_tool, iron_tier and digger.
        if (TOOLS.contains(kind) && TIERS.contains(name.substring(0, Math.max(split, 0)))) {
            tags.add("minecraft:is_" + kind);
            tags.add("minecraft:is_tool");
            tags.add("minecraft:" + name.substring(0, split) + "_tier");
            // Swords are tools but not diggers.
            if (!kind.equals("sword")) tags.add("minecraft:digger");
        }
        if (ItemArmorData.vanilla(identifier).slot() >= 0) tags.add("minecraft:is_armor");
        switch (kind) {
            case "planks" -> tags.add("minecraft:planks");
            case "log", "wood", "stem", "hyphae" -> tags.add("minecraft:logs");
            case "wool" -> tags.add("minecraft:wool");
            default -> {
            }
        }
        if (name.equals("coal") || name.equals("charcoal")) tags.add("minecraft:coals");
        if (name.equals("cobblestone") || name.equals("cobbled_deepslate") || name.equals("blackstone")) tags.add("minecraft:stone_tool_materials");
        if (FOOD.contains(name) || name.startsWith("cooked_")) tags.add("minecraft:is_food");
        // Returns an unmodifiable copy.
        return List.copyOf(tags);
    }

    /**
     * Skulls, heads and the carved pumpkin are worn on the head.
     */
    static boolean headBlock(final String block) {
        // Null, meaning no placed block, gives false.
        return block != null && (block.equals("minecraft:skull") || block.equals("minecraft:carved_pumpkin") || block.endsWith("_head") || block.endsWith("_skull"));
    }

    private static int maximumDamage(final String name, final ItemArmorData armor) {
        // Splits at the first underscore, unlike tags, so only two-word names of the form
        // tier_tool match; "golden_hoe" gives index 3 and 32 damage.
        final int split = name.indexOf('_');
        if (split > 0 && TIERS.contains(name.substring(0, split)) && TOOLS.contains(name.substring(split + 1))) {
            return TOOL_DAMAGE[TIERS.indexOf(name.substring(0, split))];
        }
        if (armor.slot() >= 0 && split > 0) {
            final int base = switch (name.substring(0, split)) {
                case "leather" -> 5;
                case "golden" -> 7;
                case "chainmail", "iron" -> 15;
                case "turtle" -> 25;
                case "diamond" -> 33;
                case "netherite" -> 37;
                default -> 0;
            };
            // Armor durability is the material base times a per-slot factor, slot 0 being the head
            // and 3 the feet; for example, a diamond piece in slot 1 gives 33 × 16 = 528, and a
            // turtle helmet gives 25 × 11 = 275.
            return base * new int[]{11, 16, 15, 13}[armor.slot()];
        }
        // The remaining durable items, matched by exact name; anything else has no durability.
        return switch (name) {
            case "bow", "fishing_rod" -> 384;
            case "crossbow" -> 464;
            case "shield" -> 336;
            case "trident" -> 250;
            case "flint_and_steel" -> 64;
            case "shears" -> 238;
            case "elytra" -> 432;
            case "mace" -> 500;
            default -> 0;
        };
    }

    /**
     * The kind of secondary description, chosen by name in definition; COMMON covers every name
     * not listed there.
     */
    enum SecondaryDescription {
        COMMON,
        POTION,
        ARROW,
        SHULKER,
        STEW,
        OMINOUS
    }

    /**
     * armorSlot counts 0 head to 3 feet; slotFour puts a head block without one in slot 4.
     */
    record Definition(ItemStackingProperties stacking, ItemCookingProperties cooking, int creativeCategory, boolean offhand,
                      String componentDescription, ItemVersion version, Integer armorSlot, boolean slotFour,
                      SecondaryDescription secondaryDescription, BuiltinItemName ordinaryName) {
    }

}
