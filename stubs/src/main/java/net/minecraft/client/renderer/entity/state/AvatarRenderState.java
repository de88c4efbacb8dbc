// Stand-in for the game's net.minecraft.client.renderer.entity.state.AvatarRenderState.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.ItemStack;

/** A player's render state: rotations, pose flags, walk cycle, skin and what it holds and wears. */
public class AvatarRenderState extends EntityRenderState {
    public float xRot;
    public float yRot;
    public float bodyRot;
    public float scale = 1.0F;
    public float swimAmount;
    public float walkAnimationPos;
    public float walkAnimationSpeed;
    public float swingAnimation;
    public float speedValue = 1.0F;
    public float capeFlap;
    public boolean isSpectator;
    public boolean isCrouching;
    public boolean isFallFlying;
    public boolean isVisuallySwimming;
    public boolean isPassenger;
    public Direction bedOrientation;
    public PlayerSkin skin;
    public ItemStack rightHandItemStack = ItemStack.EMPTY;
    public ItemStack leftHandItemStack = ItemStack.EMPTY;
    public ItemStack headEquipment = ItemStack.EMPTY;
    public ItemStack chestEquipment = ItemStack.EMPTY;
    public ItemStack legsEquipment = ItemStack.EMPTY;
    public ItemStack feetEquipment = ItemStack.EMPTY;
    public final ItemStackRenderState headItem = new ItemStackRenderState();
    public final ItemStackRenderState rightHandItemState = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItemState = new ItemStackRenderState();
}
