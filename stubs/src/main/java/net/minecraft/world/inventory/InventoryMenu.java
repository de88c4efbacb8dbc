// Stand-in for the game's net.minecraft.world.inventory.InventoryMenu: the player's own menu (result, 2x2 grid, armour, main, hotbar, off hand).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class InventoryMenu extends AbstractContainerMenu {

    public InventoryMenu(final Inventory inventory) {
        super(0, new SimpleContainer(5), null);
        for (int i = 39; i >= 36; i--) {
            this.addSlot(new Slot(inventory, i, 8, 8 + (39 - i) * 18));
        }
        for (int i = 9; i < 36; i++) {
            this.addSlot(new Slot(inventory, i, 8 + i % 9 * 18, 84 + (i / 9 - 1) * 18));
        }
        for (int i = 0; i < 9; i++) {
            this.addSlot(new Slot(inventory, i, 8 + i * 18, 142));
        }
        this.addSlot(new Slot(inventory, 40, 77, 62));
    }
}
