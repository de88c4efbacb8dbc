// Stand-in for the game's net.minecraft.client.gui.Gui.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.chat.ChatListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;

/** Holds the open screen, the HUD and the chat; {@link #setScreen} swaps screens as the game does. */
public class Gui {
    private final Minecraft minecraft;
    private final GuiRenderState guiRenderState = new GuiRenderState();
    private final ChatListener chatListener = new ChatListener();
    public final Hud hud = new Hud();
    private Screen screen;
    private Overlay overlay;

    public Gui(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return this.screen;
    }

    /**
     * Removes the old screen, then sizes and initialises the new one (null closes the screen; a
     * player who is dying and shows death screens gets a new death screen instead).
     */
    public void setScreen(Screen screen) {
        final LocalPlayer player = this.minecraft.player;
        if (screen == null && player != null && player.isDeadOrDying() && player.shouldShowDeathScreen()) screen = this.deathScreen(player);
        final Screen previous = this.screen;
        if (previous != null && previous != screen) previous.removed();
        this.screen = screen;
        if (screen != null) {
            screen.added();
            screen.init(this.minecraft.getWindow().getGuiScaledWidth(), this.minecraft.getWindow().getGuiScaledHeight());
            this.minecraft.mouseHandler.resyncMousePosition();
        }
    }

    /** The new death screen of a dying player whose screen closes: no cause, the level's hardcore flag. */
    protected DeathScreen deathScreen(final LocalPlayer player) {
        return new DeathScreen(null, this.minecraft.level.getLevelData().isHardcore(), player);
    }

    public Overlay overlay() {
        return this.overlay;
    }

    public void setOverlay(final Overlay overlay) {
        this.overlay = overlay;
    }

    public ChatListener chatListener() {
        return this.chatListener;
    }

    /** Builds this frame's GUI: the open screen with its tooltips. */
    public void extractRenderState(final float partialTick) {
        if (this.screen == null) return;
        final int mouseX = (int) this.minecraft.mouseHandler.getScaledXPos(this.minecraft.getWindow());
        final int mouseY = (int) this.minecraft.mouseHandler.getScaledYPos(this.minecraft.getWindow());
        this.screen.extractRenderStateWithTooltipAndSubtitles(new GuiGraphicsExtractor(this.minecraft, this.guiRenderState, mouseX, mouseY), mouseX, mouseY, partialTick);
    }
}
