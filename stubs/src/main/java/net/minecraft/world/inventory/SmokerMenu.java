// Stand-in for the game's net.minecraft.world.inventory.SmokerMenu: the menu of a smoker (input, fuel, result).
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;

public class SmokerMenu extends AbstractContainerMenu {

    public SmokerMenu(final int containerId, final Inventory inventory) {
        super(containerId, new SimpleContainer(3), inventory);
    }
}
