package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ChargedProjectiles;

final class BedrockFirstPersonItemRendering {
    private BedrockFirstPersonItemRendering() {
    }

    /*
     * A filled map in either hand or an actively used crossbow is drawn by the Java renderer
     * instead of the Bedrock first-person animation.
     */
    static boolean usesJavaRenderer(ItemStack main, ItemStack off, ItemStack active) {
        return main.is(Items.FILLED_MAP) || off.is(Items.FILLED_MAP) || active.is(Items.CROSSBOW);
    }

    /**
     * Bow frames are 0 when not in use, 1 below 5 ticks, 2 from 5 ticks and 3 from 10 ticks. Any
     * item other than a bow or crossbow gets 0.
     */
    static int animationFrame(ItemStack item, boolean using, float useTicks) {
        if (item.is(Items.BOW)) {
            if (!using) return 0;
            if (useTicks >= 10) return 3;
            if (useTicks >= 5) return 2;
            return 1;
        }
        if (!item.is(Items.CROSSBOW)) return 0;
        ChargedProjectiles projectiles = item.get(DataComponents.CHARGED_PROJECTILES);
        // A crossbow with no projectiles, or with no component at all, uses frame 0. A loaded
        // crossbow uses 4, or 5 when it holds a firework.
        if (projectiles == null || projectiles.isEmpty()) return 0;
        return projectiles.contains(Items.FIREWORK_ROCKET) ? 5 : 4;
    }
}
