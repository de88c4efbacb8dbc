// Stand-in for the game's net.minecraft.client.gui.narration.NarratableEntry.
package net.minecraft.client.gui.narration;

/** An element a screen reader can announce. */
public interface NarratableEntry {
    NarrationPriority narrationPriority();

    void updateNarration(NarrationElementOutput output);

    enum NarrationPriority {
        NONE,
        HOVERED,
        FOCUSED
    }
}
