// Stand-in for the game's net.minecraft.world.inventory.CraftingMenu: the menu of a crafting table (result, then 3x3 grid).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class CraftingMenu extends AbstractContainerMenu {

    public CraftingMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(10), inventory);
    }
}
