// Stand-in for the game's net.minecraft.world.entity.WalkAnimationState: how far and fast the limbs swing.
package net.minecraft.world.entity;

public class WalkAnimationState {

    private float speedOld;
    private float speed;
    private float position;

    /** Advances by a new target speed, easing toward it by the factor. */
    public void update(final float targetSpeed, final float factor) {
        this.speedOld = this.speed;
        this.speed += (targetSpeed - this.speed) * factor;
        this.position += this.speed;
    }

    public float speed(final float partialTick) {
        return this.speedOld + (this.speed - this.speedOld) * partialTick;
    }

    public float position(final float partialTick) {
        return this.position - this.speed * (1.0F - partialTick);
    }
}
