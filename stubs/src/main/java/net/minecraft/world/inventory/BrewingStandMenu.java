// Stand-in for the game's net.minecraft.world.inventory.BrewingStandMenu: the menu of a brewing stand (5 slots).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class BrewingStandMenu extends AbstractContainerMenu {

    public BrewingStandMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(5), inventory);
    }
}
