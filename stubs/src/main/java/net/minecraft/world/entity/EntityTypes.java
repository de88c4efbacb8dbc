// Stand-in for the game's entity types (net.minecraft.world.entity.EntityType's constants and registry): each
// registered under its name in network id order, with its box size (the list in entity_types.txt beside this class,
// the game's registry order, taken from minecraft-data).
package net.minecraft.world.entity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;

public final class EntityTypes {

    /** Every entity type by its id; an entity the server adds is made from its type's network id. */
    public static final Registry<EntityType<?>> REGISTRY = new Registry<>(Registries.ENTITY_TYPE);

    static {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(EntityTypes.class.getResourceAsStream("entity_types.txt"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                final String[] type = line.split(" ");
                REGISTRY.register(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse(type[0])),
                    new EntityType<>("minecraft:" + type[0], Float.parseFloat(type[1]), Float.parseFloat(type[2])));
            }
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final EntityType<Player> PLAYER = get("player");
    public static final EntityType<EnderDragon> ENDER_DRAGON = get("ender_dragon");

    @SuppressWarnings("unchecked")
    private static <T extends Entity> EntityType<T> get(final String name) {
        return (EntityType<T>) REGISTRY.getOrThrow(ResourceKey.create(Registries.ENTITY_TYPE, Identifier.parse(name))).value();
    }

    private EntityTypes() {
    }
}
