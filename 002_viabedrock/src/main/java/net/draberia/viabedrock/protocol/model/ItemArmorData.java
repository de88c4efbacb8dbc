/*
 * Derives armor slot, protection and toughness for vanilla armor from the identifier alone. The
 * name is split into material and piece at the first underscore, and both parts are looked up in
 * fixed tables. Anything not matched gives NONE.
 */
package net.draberia.viabedrock.protocol.model;

/**
 * Armor values of a vanilla item: armor slot (0 head to 3 feet, -1 for none), protection and
 * toughness.
 */
public record ItemArmorData(int slot, int protection, float toughness) {

    /**
     * Every identifier that is not armor gets this same instance.
     */
    public static final ItemArmorData NONE = new ItemArmorData(-1, 0, 0F);

    public static ItemArmorData vanilla(final String identifier) {
        // These two are handled before parsing: the split would read "turtle" as an unknown
        // material, and "elytra" has no underscore.
        if (identifier.equals("minecraft:turtle_helmet")) return new ItemArmorData(0, 2, 0F);
        if (identifier.equals("minecraft:elytra")) return new ItemArmorData(1, 0, 0F);
        if (!identifier.startsWith("minecraft:")) return NONE;
        final String name = identifier.substring("minecraft:".length());
        // The first underscore splits material from piece, so "leather_horse_armor" gives piece
        // "horse_armor", slot -1 and NONE.
        final int split = name.indexOf('_');
        if (split < 0) return NONE;
        final int slot = switch (name.substring(split + 1)) {
            case "helmet" -> 0;
            case "chestplate" -> 1;
            case "leggings" -> 2;
            case "boots" -> 3;
            default -> -1;
        };
        // Protection by slot, head to feet.
        final int[] protection = switch (name.substring(0, split)) {
            case "leather" -> new int[]{1, 3, 2, 1};
            case "chainmail" -> new int[]{2, 5, 4, 1};
            case "iron" -> new int[]{2, 6, 5, 2};
            case "golden" -> new int[]{2, 5, 3, 1};
            case "diamond", "netherite" -> new int[]{3, 8, 6, 3};
            default -> null;
        };
        if (slot < 0 || protection == null) return NONE;
        final float toughness = name.startsWith("diamond") ? 2F : name.startsWith("netherite") ? 3F : 0F;
        // Example: "minecraft:iron_leggings" gives slot 2, protection[2] = 5 and toughness 0,
        // while "minecraft:netherite_helmet" gives slot 0, protection 3 and toughness 3.
        return new ItemArmorData(slot, protection[slot], toughness);
    }

}
