// Stand-in for the game's net.minecraft.world.inventory.ChestMenu: the menu of a chest of 9-slot rows.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;

public class ChestMenu extends AbstractContainerMenu {

    private final int rows;

    public ChestMenu(final int containerId, final Inventory inventory, final Container container, final int rows) {
        super(containerId, container, inventory);
        this.rows = rows;
    }

    public int getRowCount() {
        return this.rows;
    }
}
