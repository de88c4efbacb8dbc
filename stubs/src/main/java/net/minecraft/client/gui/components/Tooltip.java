// Stand-in for the game's net.minecraft.client.gui.components.Tooltip.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Text shown while a widget is hovered. */
public record Tooltip(Component message) {
    /**
     * The game's Tooltip also keeps narration text and splits the message into lines, but this
     * record keeps only the message.
     */
    public static Tooltip create(final Component message) {
        return new Tooltip(message);
    }
}
