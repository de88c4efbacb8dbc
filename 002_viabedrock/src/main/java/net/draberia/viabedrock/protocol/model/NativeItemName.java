/*
 * Pairs an item identifier with its auxiliary value, and splits a trailing numeric part off a name
 * string.
 */
package net.draberia.viabedrock.protocol.model;

/**
 * An item name with auxiliary data, as used by legacy names and recipe descriptors.
 */
public record NativeItemName(String identifier, int auxiliary) {

    /**
     * "minecraft:wool:14" carries its own auxiliary value; a name without a numeric third part
     * takes the given one.
     */
    public static NativeItemName parse(final String value, final int auxiliary) {
        final int separator = value.lastIndexOf(':');
        // The last colon must come after the first and be followed only by digits, at least one.
        // So "minecraft:wool" and "minecraft:wool:" keep the given auxiliary, while
        // "minecraft:wool:14" splits into "minecraft:wool" and 14.
        if (separator > value.indexOf(':') && separator + 1 < value.length() && value.substring(separator + 1).chars().allMatch(Character::isDigit)) {
            return new NativeItemName(value.substring(0, separator), Integer.parseInt(value.substring(separator + 1)));
        }
        return new NativeItemName(value, auxiliary);
    }

}
