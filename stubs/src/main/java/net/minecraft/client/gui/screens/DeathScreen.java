// Stand-in for the game's net.minecraft.client.gui.screens.DeathScreen.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

/** Shown when the local player dies: the cause, a respawn button and an exit button. */
public class DeathScreen extends Screen {
    private final LocalPlayer player;
    private final boolean hardcore;
    private Component causeOfDeath;
    private final List<Button> exitButtons = new ArrayList<>();

    public DeathScreen(final Component causeOfDeath, final boolean hardcore, final LocalPlayer player) {
        super(Component.translatable(hardcore ? "deathScreen.title.hardcore" : "deathScreen.title"));
        this.causeOfDeath = causeOfDeath;
        this.hardcore = hardcore;
        this.player = player;
    }

    @Override
    protected void init() {
        this.exitButtons.clear();
        // The game enables these buttons only after a short delay; here they work at once.
        this.exitButtons.add(this.addRenderableWidget(Button.builder(Component.translatable(this.hardcore ? "deathScreen.spectate" : "deathScreen.respawn"), button -> {
            this.player.respawn();
            button.active = false;
        }).bounds(this.width / 2 - 100, this.height / 4 + 72, 200, 20).build()));
        this.exitButtons.add(this.addRenderableWidget(Button.builder(Component.translatable("deathScreen.titleScreen"),
            button -> this.handleExitToTitleScreen()).bounds(this.width / 2 - 100, this.height / 4 + 96, 200, 20).build()));
    }

    /** The exit button: the game leaves the server for its title screen. */
    protected void handleExitToTitleScreen() {
        // The game's screen asks for confirmation first outside hardcore; this stub disconnects at
        // once.
        this.minecraft.disconnect();
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(this.font, this.title, this.width / 2, 30, -1);
        if (this.causeOfDeath != null) graphics.centeredText(this.font, this.causeOfDeath, this.width / 2, 85, -1);
    }
}
