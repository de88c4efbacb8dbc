// Stand-in for the game's net.minecraft.client.gui.contextualbar.LocatorBarRenderer.
package net.minecraft.client.gui.contextualbar;

/** The HUD's waypoint bar above the hotbar. */
public class LocatorBarRenderer {
}
