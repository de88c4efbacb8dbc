// Stand-in for the protocol library's EntityTypes26_3: the Java entity types the translator needs, with
// their parents. Concrete types take the game's network ids (their place in the game stand-in's list,
// net/minecraft/world/entity/entity_types.txt, the game's registry order from minecraft-data); abstract ones have id -1.
package com.viaversion.viaversion.api.minecraft.entities;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum EntityTypes26_3 implements EntityType {

    ENTITY(null, true),
    LIVING_ENTITY(ENTITY, true),
    MOB(LIVING_ENTITY, true),
    PATHFINDER_MOB(MOB, true),
    ABSTRACT_AGEABLE(PATHFINDER_MOB, true),
    ABSTRACT_ANIMAL(ABSTRACT_AGEABLE, true),
    TAMABLE_ANIMAL(ABSTRACT_ANIMAL, true),
    ABSTRACT_HORSE(ABSTRACT_ANIMAL, true),
    CHESTED_HORSE(ABSTRACT_HORSE, true),
    ABSTRACT_MONSTER(PATHFINDER_MOB, true),
    ABSTRACT_SKELETON(ABSTRACT_MONSTER, true),
    ABSTRACT_VILLAGER(ABSTRACT_AGEABLE, true),
    ABSTRACT_BOAT(ENTITY, true),
    ABSTRACT_CHEST_BOAT(ABSTRACT_BOAT, true),
    ABSTRACT_MINECART(ENTITY, true),
    ITEM_FRAME_BASE(ENTITY, true),
    PROJECTILE_ABSTRACT(ENTITY, true),
    ABSTRACT_ARROW(PROJECTILE_ABSTRACT, true),
    ABSTRACT_FISH(PATHFINDER_MOB, true),
    ABSTRACT_PIGLIN(ABSTRACT_MONSTER, true),
    ACACIA_BOAT(ABSTRACT_BOAT, false),
    ACACIA_CHEST_BOAT(ABSTRACT_CHEST_BOAT, false),
    ALLAY(PATHFINDER_MOB, false),
    AREA_EFFECT_CLOUD(ENTITY, false),
    ARMADILLO(ABSTRACT_ANIMAL, false),
    ARMOR_STAND(LIVING_ENTITY, false),
    ARROW(ABSTRACT_ARROW, false),
    AXOLOTL(ABSTRACT_ANIMAL, false),
    BAMBOO_CHEST_RAFT(ABSTRACT_CHEST_BOAT, false),
    BAMBOO_RAFT(ABSTRACT_BOAT, false),
    BAT(MOB, false),
    BEE(ABSTRACT_ANIMAL, false),
    BIRCH_BOAT(ABSTRACT_BOAT, false),
    BIRCH_CHEST_BOAT(ABSTRACT_CHEST_BOAT, false),
    BLAZE(ABSTRACT_MONSTER, false),
    CAMEL(ABSTRACT_HORSE, false),
    CAT(TAMABLE_ANIMAL, false),
    CHEST_MINECART(ABSTRACT_MINECART, false),
    CHICKEN(ABSTRACT_ANIMAL, false),
    COD(ABSTRACT_FISH, false),
    COW(ABSTRACT_ANIMAL, false),
    CREEPER(ABSTRACT_MONSTER, false),
    DARK_OAK_BOAT(ABSTRACT_BOAT, false),
    DARK_OAK_CHEST_BOAT(ABSTRACT_CHEST_BOAT, false),
    DOLPHIN(PATHFINDER_MOB, false),
    DONKEY(CHESTED_HORSE, false),
    ENDERMAN(ABSTRACT_MONSTER, false),
    EXPERIENCE_ORB(ENTITY, false),
    FIREWORK_ROCKET(PROJECTILE_ABSTRACT, false),
    FISHING_BOBBER(PROJECTILE_ABSTRACT, false),
    FOX(ABSTRACT_ANIMAL, false),
    GLOW_ITEM_FRAME(ITEM_FRAME_BASE, false),
    GOAT(ABSTRACT_ANIMAL, false),
    HORSE(ABSTRACT_HORSE, false),
    INTERACTION(ENTITY, false),
    IRON_GOLEM(PATHFINDER_MOB, false),
    ITEM(ENTITY, false),
    ITEM_FRAME(ITEM_FRAME_BASE, false),
    JUNGLE_BOAT(ABSTRACT_BOAT, false),
    JUNGLE_CHEST_BOAT(ABSTRACT_CHEST_BOAT, false),
    LLAMA(CHESTED_HORSE, false),
    MANGROVE_BOAT(ABSTRACT_BOAT, false),
    MANGROVE_CHEST_BOAT(ABSTRACT_CHEST_BOAT, false),
    MINECART(ABSTRACT_MINECART, false),
    MULE(CHESTED_HORSE, false),
    OAK_BOAT(ABSTRACT_BOAT, false),
    OAK_CHEST_BOAT(ABSTRACT_CHEST_BOAT, false),
    PARROT(TAMABLE_ANIMAL, false),
    PHANTOM(MOB, false),
    PIG(ABSTRACT_ANIMAL, false),
    PIGLIN(ABSTRACT_PIGLIN, false),
    PILLAGER(ABSTRACT_MONSTER, false),
    SALMON(ABSTRACT_FISH, false),
    SHEEP(ABSTRACT_ANIMAL, false),
    SKELETON(ABSTRACT_SKELETON, false),
    SKELETON_HORSE(ABSTRACT_HORSE, false),
    SLIME(MOB, false),
    SNOWBALL(PROJECTILE_ABSTRACT, false),
    SPIDER(ABSTRACT_MONSTER, false),
    SPRUCE_BOAT(ABSTRACT_BOAT, false),
    SPRUCE_CHEST_BOAT(ABSTRACT_CHEST_BOAT, false),
    SQUID(PATHFINDER_MOB, false),
    STRIDER(ABSTRACT_ANIMAL, false),
    TRADER_LLAMA(CHESTED_HORSE, false),
    TRIDENT(ABSTRACT_ARROW, false),
    VILLAGER(ABSTRACT_VILLAGER, false),
    WANDERING_TRADER(ABSTRACT_VILLAGER, false),
    WITCH(ABSTRACT_MONSTER, false),
    WOLF(TAMABLE_ANIMAL, false),
    ZOMBIE(ABSTRACT_MONSTER, false),
    ZOMBIE_HORSE(ABSTRACT_HORSE, false),
    PLAYER(LIVING_ENTITY, false);

    private static final Map<String, EntityTypes26_3> BY_IDENTIFIER = new HashMap<>();
    private static final Map<Integer, EntityTypes26_3> BY_ID = new HashMap<>();

    static {
        final List<String> names;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(EntityTypes26_3.class.getResourceAsStream("/net/minecraft/world/entity/entity_types.txt"), StandardCharsets.UTF_8))) {
            names = reader.lines().map(line -> line.split(" ")[0]).toList();
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        for (final EntityTypes26_3 type : values()) {
            if (type.abstractType) continue;
            type.id = names.indexOf(type.name().toLowerCase(Locale.ROOT));
            BY_IDENTIFIER.put(type.identifier(), type);
            BY_ID.put(type.id, type);
        }
    }

    private final EntityTypes26_3 parent;
    private final boolean abstractType;
    private int id = -1;

    EntityTypes26_3(final EntityTypes26_3 parent, final boolean abstractType) {
        this.parent = parent;
        this.abstractType = abstractType;
    }

    /**
     * An id that no type has gives null in this stub, whereas the library's getTypeFromId logs an
     * error and falls back to ENTITY.
     */
    public static EntityTypes26_3 getTypeFromId(final int id) {
        return BY_ID.get(id);
    }

    public static EntityTypes26_3 byIdentifier(final String identifier) {
        return BY_IDENTIFIER.get(identifier.indexOf(':') < 0 ? "minecraft:" + identifier : identifier);
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String identifier() {
        return this.abstractType ? null : "minecraft:" + this.name().toLowerCase(Locale.ROOT);
    }

    @Override
    public EntityTypes26_3 getParent() {
        return this.parent;
    }

    @Override
    public boolean isAbstractType() {
        return this.abstractType;
    }

}
