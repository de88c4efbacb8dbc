// Stand-in for the game's net.minecraft.client.multiplayer.chat.ChatListener.
package net.minecraft.client.multiplayer.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** Receives chat lines; keeps the system messages shown (overlay ones go to the action bar). */
public class ChatListener {
    private final List<Component> messages = new ArrayList<>();

    public void handleSystemMessage(final Component message, final boolean overlay) {
        // Overlay messages are dropped here; the game shows them above the hotbar.
        if (!overlay) this.messages.add(message);
    }

    public List<Component> messages() {
        return this.messages;
    }
}
