// Stand-in for the game's net.minecraft.world.phys.Vec2: an immutable float pair.
package net.minecraft.world.phys;

public class Vec2 {

    public final float x;
    public final float y;

    public Vec2(final float x, final float y) {
        this.x = x;
        this.y = y;
    }

    public Vec2 scale(final float factor) {
        return new Vec2(this.x * factor, this.y * factor);
    }
}
