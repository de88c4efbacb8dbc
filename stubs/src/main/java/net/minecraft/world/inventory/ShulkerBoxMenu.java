// Stand-in for the game's net.minecraft.world.inventory.ShulkerBoxMenu: the menu of a shulker box (27 slots).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class ShulkerBoxMenu extends AbstractContainerMenu {

    public ShulkerBoxMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(27), inventory);
    }
}
