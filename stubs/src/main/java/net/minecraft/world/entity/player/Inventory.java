// Stand-in for the game's net.minecraft.world.entity.player.Inventory: hotbar (0-8), main (9-35), armour (36-39), off hand (40).
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;

public class Inventory extends SimpleContainer {

    private int selected;

    public Inventory() {
        super(41);
    }

    public int getSelectedSlot() {
        return this.selected;
    }

    public void setSelectedSlot(final int slot) {
        this.selected = slot;
    }
}
