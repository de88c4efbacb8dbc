// Stand-in for the game's net.minecraft.world.inventory.FurnaceMenu: the menu of a furnace (input, fuel, result).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class FurnaceMenu extends AbstractContainerMenu {

    public FurnaceMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(3), inventory);
    }
}
