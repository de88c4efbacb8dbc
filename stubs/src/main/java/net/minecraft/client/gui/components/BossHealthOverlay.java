// Stand-in for the game's net.minecraft.client.gui.components.BossHealthOverlay.
package net.minecraft.client.gui.components;

/** The boss bars at the top of the HUD. */
public class BossHealthOverlay {
}
