// Stand-in for the game's net.minecraft.client.KeyboardHandler.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.PreeditEvent;

/** Delivers keyboard input: to the open screen, or to the key bindings when no screen is open. */
public class KeyboardHandler {
    private final Minecraft minecraft;

    public KeyboardHandler(final Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void keyPress(final KeyEvent event, final boolean pressed) {
        // Input goes straight to the screen or the bindings; the game's handler also takes its own
        // hotkeys, such as screenshot and fullscreen, first.
        final Screen screen = this.minecraft.gui.screen();
        if (screen != null) {
            if (pressed) screen.keyPressed(event);
            else screen.keyReleased(event);
            if (!pressed) KeyMapping.set(event.key(), false);
            return;
        }
        if (pressed) KeyMapping.click(event.key());
        KeyMapping.set(event.key(), pressed);
    }

    public void charTyped(final CharacterEvent event) {
        final Screen screen = this.minecraft.gui.screen();
        if (screen != null) screen.charTyped(event);
    }

    public void preedit(final PreeditEvent event) {
        final Screen screen = this.minecraft.gui.screen();
        if (screen != null) screen.preeditUpdated(event);
    }
}
