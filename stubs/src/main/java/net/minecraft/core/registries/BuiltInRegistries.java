// Stand-in for the game's net.minecraft.core.registries.BuiltInRegistries.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {

    /** Items register themselves here when created; the game's items, in network id order, as Items loads. */
    public static final Registry<Item> ITEM = new Registry<>(Registries.ITEM);

    static {
        Items.bootstrap();
    }

    private BuiltInRegistries() {
    }
}
