// Stand-in for the game's net.minecraft.world.item.Items: the game's items, each registered under its name in network
// id order (the list in items.txt beside this class, the game's own registry order), and the items the mod names.
package net.minecraft.world.item;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class Items {

    static {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(Items.class.getResourceAsStream("items.txt"), StandardCharsets.UTF_8))) {
            for (String name; (name = reader.readLine()) != null; ) {
                final Identifier id = Identifier.parse(name);
                switch (name) {
                    case "bow" -> new Item(id, Map.of(DataComponents.MAX_DAMAGE, 384), ItemUseAnimation.BOW, 72000);
                    case "crossbow" -> new CrossbowItem(id);
                    // Every other item gets no components, no use animation and no use duration in
                    // this stub, while the game gives each item default components such as its max
                    // stack size.
                    default -> new Item(id, Map.of(), ItemUseAnimation.NONE, 0);
                }
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final Item BOW = get("bow");
    public static final Item CROSSBOW = get("crossbow");
    public static final Item FILLED_MAP = get("filled_map");
    public static final Item FIREWORK_ROCKET = get("firework_rocket");

    private static Item get(final String name) {
        return BuiltInRegistries.ITEM.getOrThrow(ResourceKey.create(Registries.ITEM, Identifier.parse(name))).value();
    }

    /** Loads this class, so the game's items are registered before any is looked up, as the game's bootstrap does. */
    public static void bootstrap() {
    }

    private Items() {
    }
}
