// Stand-in for the game's net.minecraft.world.entity.EntityType: a kind of entity and its box size.
package net.minecraft.world.entity;

import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

public final class EntityType<T extends Entity> {

    private final String id;
    private final float width;
    private final float height;

    public EntityType(final String id, final float width, final float height) {
        this.id = id;
        this.width = width;
        this.height = height;
    }

    /**
     * A new entity of this type in the level: a fishing hook for the fishing bobber, otherwise an
     * entity with no behaviour of its own (the stand-in models no other kinds).
     */
    @SuppressWarnings("unchecked")
    public T create(final Level level) {
        if (this.id.equals("minecraft:fishing_bobber")) return (T) new FishingHook((EntityType<FishingHook>) this, level);
        return (T) new Entity(this, level) {
        };
    }

    public float width() {
        return this.width;
    }

    public float height() {
        return this.height;
    }

    @Override
    public String toString() {
        return this.id;
    }
}
