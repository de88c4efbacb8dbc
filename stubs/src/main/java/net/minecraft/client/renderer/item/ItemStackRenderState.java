// Stand-in for the game's net.minecraft.client.renderer.item.ItemStackRenderState.
package net.minecraft.client.renderer.item;

/** How an item stack is drawn this frame; empty after {@link #clear}. */
public class ItemStackRenderState {
    private boolean empty = true;

    public void clear() {
        this.empty = true;
    }

    /**
     * Always true here, since nothing in this stub marks the state non-empty, unlike the game's
     * filled render state.
     */
    public boolean isEmpty() {
        return this.empty;
    }
}
