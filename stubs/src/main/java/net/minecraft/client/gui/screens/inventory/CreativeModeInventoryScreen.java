// Stand-in for the game's net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/** The creative inventory, opened over the player's own inventory menu. */
public class CreativeModeInventoryScreen extends AbstractContainerScreen<AbstractContainerMenu> {
    public CreativeModeInventoryScreen(final Player player) {
        // The game's creative screen uses its own item-picker menu, not the player's inventory
        // menu.
        super(player.inventoryMenu, player.getInventory(), Component.empty());
    }
}
