// Stand-in for the game's net.minecraft.world.inventory.BlastFurnaceMenu: the menu of a blast furnace (input, fuel, result).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class BlastFurnaceMenu extends AbstractContainerMenu {

    public BlastFurnaceMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(3), inventory);
    }
}
