// Stand-in for the game's net.minecraft.world.inventory.DispenserMenu: the menu of a dispenser or dropper (9 slots).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class DispenserMenu extends AbstractContainerMenu {

    public DispenserMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(9), inventory);
    }
}
