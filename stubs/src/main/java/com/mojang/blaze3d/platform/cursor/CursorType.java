// Stand-in for the game's com.mojang.blaze3d.platform.cursor.CursorType.
package com.mojang.blaze3d.platform.cursor;

/** A mouse cursor shape, by name. */
public record CursorType(String name) {
    public static final CursorType DEFAULT = new CursorType("default");
}
