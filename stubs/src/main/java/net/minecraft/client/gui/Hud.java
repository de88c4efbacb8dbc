// Stand-in for the game's in-game HUD (titles, action bar) held by net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import net.minecraft.client.DeltaTracker;
import net.minecraft.network.chat.Component;

/** The in-game overlay's titles and action-bar message. */
public class Hud {
    private boolean hidden;
    private Component title;
    private Component subtitle;
    private Component overlayMessage;

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(final boolean hidden) {
        this.hidden = hidden;
    }

    public void setTitle(final Component title) {
        // Titles stay until clearTitles, unlike the game, which times each title out after its
        // fade-in, stay and fade-out.
        this.title = title;
    }

    public void setSubtitle(final Component subtitle) {
        this.subtitle = subtitle;
    }

    public Component title() {
        return this.title;
    }

    public Component subtitle() {
        return this.subtitle;
    }

    public void clearTitles() {
        this.title = null;
        this.subtitle = null;
    }

    public void setOverlayMessage(final Component message, final boolean animate) {
        // The animate flag is ignored, unlike the game, which then cycles the action-bar text's
        // colour.
        this.overlayMessage = message;
    }

    public Component overlayMessage() {
        return this.overlayMessage;
    }

    /** Draws this frame's HUD elements, one method each; nothing while the HUD is hidden. */
    public void extractRenderState(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
        if (this.hidden) return;
        // Each step below has an empty body, so nothing is drawn, unlike the game, which draws
        // boss bars, the sidebar, the action bar, titles and chat.
        this.extractBossOverlay(graphics, deltaTracker);
        this.extractScoreboardSidebar(graphics, deltaTracker);
        this.extractOverlayMessage(graphics, deltaTracker);
        this.extractTitle(graphics, deltaTracker);
        this.extractChat(graphics, deltaTracker);
    }

    private void extractBossOverlay(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
    }

    private void extractScoreboardSidebar(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
    }

    private void extractOverlayMessage(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
    }

    private void extractTitle(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
    }

    private void extractChat(final GuiGraphicsExtractor graphics, final DeltaTracker deltaTracker) {
    }
}
