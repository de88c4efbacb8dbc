// Stand-in for the game's net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.item.ItemStack;

/** The first-person hands this frame: the held items and how far each hand is raised. */
public class FirstPersonHandsAndItemsRenderState {
    public ItemStack mainHandItem = ItemStack.EMPTY;
    public ItemStack offHandItem = ItemStack.EMPTY;
    public float mainHandHeight;
    public float oldMainHandHeight;
    public float offHandHeight;
    public float oldOffHandHeight;
}
