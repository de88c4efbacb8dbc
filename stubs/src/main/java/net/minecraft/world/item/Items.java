// Stand-in for the game's net.minecraft.world.item.Items: the items the mod names.
package net.minecraft.world.item;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;

public final class Items {

    public static final Item BOW = new Item(Identifier.parse("bow"), Map.of(DataComponents.MAX_DAMAGE, 384), ItemUseAnimation.BOW, 72000);
    public static final Item CROSSBOW = new CrossbowItem(Identifier.parse("crossbow"));
    public static final Item FILLED_MAP = new Item(Identifier.parse("filled_map"), Map.of(), ItemUseAnimation.NONE, 0);
    public static final Item FIREWORK_ROCKET = new Item(Identifier.parse("firework_rocket"), Map.of(), ItemUseAnimation.NONE, 0);

    private Items() {
    }
}
