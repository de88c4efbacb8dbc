// Stand-in for the game's net.minecraft.world.entity.player.Abilities: what a player may do and how fast it moves.
package net.minecraft.world.entity.player;

public class Abilities {

    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;
    private float flyingSpeed = 0.05F;
    private float walkingSpeed = 0.1F;

    public float getFlyingSpeed() {
        return this.flyingSpeed;
    }

    public void setFlyingSpeed(final float speed) {
        this.flyingSpeed = speed;
    }

    public float getWalkingSpeed() {
        return this.walkingSpeed;
    }

    public void setWalkingSpeed(final float speed) {
        this.walkingSpeed = speed;
    }
}
