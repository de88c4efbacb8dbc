// Stand-in for the game's net.minecraft.client.gui.navigation.ScreenDirection.
package net.minecraft.client.gui.navigation;

public enum ScreenDirection {
    UP,
    DOWN,
    LEFT,
    RIGHT
}
