// Stand-in for the game's net.minecraft.world.inventory.HopperMenu: the menu of a hopper (5 slots).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class HopperMenu extends AbstractContainerMenu {

    public HopperMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(5), inventory);
    }
}
