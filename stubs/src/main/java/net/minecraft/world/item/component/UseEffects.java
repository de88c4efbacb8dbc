// Stand-in for the game's net.minecraft.world.item.component.UseEffects: how using the item slows the user.
package net.minecraft.world.item.component;

public record UseEffects(boolean canSprint, float speedMultiplier) {

    public static final UseEffects DEFAULT = new UseEffects(false, 0.2F);
}
