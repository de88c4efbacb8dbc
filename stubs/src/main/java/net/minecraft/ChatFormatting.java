// Stand-in for the game's net.minecraft.ChatFormatting: the named text colours.
package net.minecraft;

import java.util.Locale;

public enum ChatFormatting {
    BLACK(0x000000),
    DARK_BLUE(0x0000AA),
    DARK_GREEN(0x00AA00),
    DARK_AQUA(0x00AAAA),
    DARK_RED(0xAA0000),
    DARK_PURPLE(0xAA00AA),
    GOLD(0xFFAA00),
    GRAY(0xAAAAAA),
    DARK_GRAY(0x555555),
    BLUE(0x5555FF),
    GREEN(0x55FF55),
    AQUA(0x55FFFF),
    RED(0xFF5555),
    LIGHT_PURPLE(0xFF55FF),
    YELLOW(0xFFFF55),
    WHITE(0xFFFFFF);

    private final int color;

    ChatFormatting(final int color) {
        this.color = color;
    }

    public Integer getColor() {
        return this.color;
    }

    /** The colour named in lower case ("dark_red"), or null. */
    public static ChatFormatting getByName(final String name) {
        for (final ChatFormatting format : values()) {
            // Only the exact lower-case name matches here; the game strips non-letters and
            // lowercases the argument, so "DARK_RED" finds a colour there but null here.
            if (format.name().toLowerCase(Locale.ROOT).equals(name)) {
                return format;
            }
        }
        return null;
    }
}
