// Stand-in for the game's net.minecraft.world.entity.player.Player: abilities, food, inventory and menus of a player.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.Avatar;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.level.Level;

public abstract class Player extends Avatar {

    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    private final Inventory inventory = new Inventory();
    public final InventoryMenu inventoryMenu = new InventoryMenu(this.inventory);
    public AbstractContainerMenu containerMenu = this.inventoryMenu;

    protected Player(final Level level, final GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.uuid = gameProfile.id();
    }

    public Abilities getAbilities() {
        return this.abilities;
    }

    /** Called after the abilities changed. */
    public void onUpdateAbilities() {
    }

    public FoodData getFoodData() {
        return this.foodData;
    }

    public Inventory getInventory() {
        return this.inventory;
    }

    /** Whether the player may eat now: when hungry, invulnerable, or for food that can always be eaten. */
    public boolean canEat(final boolean canAlwaysEat) {
        return this.abilities.invulnerable || canAlwaysEat || this.foodData.needsFood();
    }

    /**
     * Always false here; in the game each player subclass answers from its game mode.
     */
    public boolean isSpectator() {
        return false;
    }

    public boolean isScoping() {
        return this.isUsingItem() && this.getUseItem().getUseAnimation() == ItemUseAnimation.SPYGLASS;
    }
}
