/*
 * Builds hover text for armor, tiered weapons and tools, and bows and crossbows from the item
 * identifier and its NBT data. Other items, and empty or unidentified ones, fall back to
 * NativeItemHoverText.custom. The text starts with the enchantment lines, then armor attributes, a
 * dyed note for colored leather, and attack damage. It is wrapped by NativeItemHoverText.custom
 * with a colour prefix that depends on whether an ench list is present.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.ShortTag;

import java.util.function.Function;

import net.draberia.viabedrock.api.model.NativeItemHoverText;

public final class NativeEquipmentHoverText {

    private NativeEquipmentHoverText() {
    }

    public static String describe(final boolean empty, final String identifier, final CompoundTag data, final Function<String, String> translate) {
        final String custom = NativeItemHoverText.custom(empty, data);
        // The plain custom text is computed first, so the early exits for empty, unidentified or
        // data-less items all return it.
        if (empty || identifier == null || data == null) return custom;

        final ItemArmorData armor = ItemArmorData.vanilla(identifier);
        final Integer attackDamage = attackDamage(identifier);
        final boolean toolDamageValue = identifier.equals("minecraft:bow") || identifier.equals("minecraft:crossbow");
        // Bows and crossbows pass this gate without armor or attack values, so they get a
        // description built from enchantments alone.
        if (armor.slot() < 0 && attackDamage == null && !toolDamageValue) return custom;

        final String enchantments;
        try {
            enchantments = BuiltinItemDescriptions.enchantments(data, translate);
        } catch (IllegalArgumentException e) {
            // Malformed enchantment data yields no hover text
            return null;
        }

        final StringBuilder description = new StringBuilder();
        if (!enchantments.isEmpty()) {
            // Enchantment text ending in a newline has its last character dropped; when it is
            // exactly "§r\n" only "§r" is appended and no leading newline is added.
            if (!enchantments.equals("§r\n")) description.append('\n');
            description.append(enchantments, 0, enchantments.length() - 1);
        }

        if (armor.protection() > 0) {
            description.append("§r");
            attribute(description, armor.protection(), "armor", translate);
            // Toughness is truncated to an int, so a toughness of 2.5 shows as +2.
            if (armor.toughness() > 0) attribute(description, (int) armor.toughness(), "armorToughness", translate);
            if (identifier.startsWith("minecraft:netherite_")) attribute(description, 1, "knockbackResistance", translate);
        }
        if (identifier.startsWith("minecraft:leather_") && data.contains("customColor")) {
            description.append("\n\n").append(translate.apply("item.dyed"));
        }
        if (attackDamage != null) {
            int sharpness = 0;
            // Uses the level of the first ench entry whose short id has low byte 9 and whose level
            // is a short tag; entries of any other shape are skipped.
            if (data.get("ench") instanceof final ListTag<?> enchantTags) {
                for (Object item : enchantTags) {
                    if (!(item instanceof final CompoundTag enchant) ||
                            !(enchant.get("id") instanceof final ShortTag id) ||
                            (id.asShort() & 255) != 9 ||
                            !(enchant.get("lvl") instanceof final ShortTag level)) {
                        continue;
                    }
                    sharpness = level.asShort();
                    break;
                }
            }
            // The bonus is truncated after scaling: an iron sword (6) with level 3 adds (int) 3.75
            // = 3, showing +9.
            attribute(description, attackDamage + (int) (1.25f * sharpness), "attackDamage", translate);
        }

        return NativeItemHoverText.custom(false, data, new NativeItemHoverText.Description(
                data.get("ench") instanceof ListTag<?> ? "§b" : "§f",
                description.toString()
        ));
    }

    /**
     * Each attribute begins on a new line, followed by the amount and the translated attribute
     * name.
     */
    private static void attribute(final StringBuilder description, final int amount, final String attribute, final Function<String, String> translate) {
        description.append("\n§9+").append(amount).append(' ').append(translate.apply("attribute.name.generic." + attribute)).append("§r");
    }

    /**
     * Splits the name at the first underscore into a material tier and a tool kind, adding the
     * tier to a base per kind; for example, minecraft:iron_sword gives 4 + 2 = 6 and
     * minecraft:golden_pickaxe gives 2 + 0 = 2.
     */
    private static Integer attackDamage(final String identifier) {
        if (!identifier.startsWith("minecraft:")) return null;

        final String name = identifier.substring("minecraft:".length());
        final int split = name.indexOf('_');
        if (split < 0) return null;

        final int tier = switch (name.substring(0, split)) {
            case "wooden", "golden" -> 0;
            case "stone" -> 1;
            case "iron" -> 2;
            case "diamond" -> 3;
            case "netherite" -> 4;
            default -> -1;
        };
        // Unknown materials and unknown kinds, such as a hoe, give null, so no attack damage line
        // is shown.
        if (tier < 0) return null;

        return switch (name.substring(split + 1)) {
            case "sword" -> 4 + tier;
            case "axe" -> 3 + tier;
            case "pickaxe" -> 2 + tier;
            case "shovel" -> 1 + tier;
            default -> null;
        };
    }
}
