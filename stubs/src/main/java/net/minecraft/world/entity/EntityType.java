// Stand-in for the game's net.minecraft.world.entity.EntityType: a kind of entity and its box size.
package net.minecraft.world.entity;

public final class EntityType<T extends Entity> {

    private final String id;
    private final float width;
    private final float height;

    public EntityType(final String id, final float width, final float height) {
        this.id = id;
        this.width = width;
        this.height = height;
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
