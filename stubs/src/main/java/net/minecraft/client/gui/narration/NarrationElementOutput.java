// Stand-in for the game's net.minecraft.client.gui.narration.NarrationElementOutput.
package net.minecraft.client.gui.narration;

import net.minecraft.network.chat.Component;

/** Collects the text a screen reader would speak for an element. */
public interface NarrationElementOutput {
    /**
     * The game's add also takes a narrated element type.
     */
    void add(Component text);
}
