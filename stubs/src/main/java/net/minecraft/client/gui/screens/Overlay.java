// Stand-in for the game's net.minecraft.client.gui.screens.Overlay.
package net.minecraft.client.gui.screens;

/** A full-window layer over the game (such as the loading overlay). */
public abstract class Overlay {
}
