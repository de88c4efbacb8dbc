// Stand-in for the game's net.minecraft.world.phys.HitResult: where a ray hit.
package net.minecraft.world.phys;

public abstract class HitResult {

    protected final Vec3 location;

    protected HitResult(final Vec3 location) {
        this.location = location;
    }

    public Vec3 getLocation() {
        return this.location;
    }

    public abstract Type getType();

    public enum Type {
        MISS,
        BLOCK,
        ENTITY
    }
}
