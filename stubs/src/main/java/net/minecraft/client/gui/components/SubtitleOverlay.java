// Stand-in for the game's net.minecraft.client.gui.components.SubtitleOverlay.
package net.minecraft.client.gui.components;

/** The sound subtitles drawn over the HUD and screens. */
public class SubtitleOverlay {
}
