// Stand-in for the game's net.minecraft.world.item.CrossbowItem: used on release, loaded when charged.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.ChargedProjectiles;

public class CrossbowItem extends Item {

    public CrossbowItem(final Identifier id) {
        super(id, Map.of(DataComponents.MAX_DAMAGE, 465), ItemUseAnimation.CROSSBOW, 72000);
    }

    public static boolean isCharged(final ItemStack stack) {
        final ChargedProjectiles projectiles = stack.get(DataComponents.CHARGED_PROJECTILES);
        return projectiles != null && !projectiles.isEmpty();
    }

    @Override
    public boolean useOnRelease(final ItemStack stack) {
        // Ignores the stack; the game checks that the stack is this item.
        return true;
    }
}
