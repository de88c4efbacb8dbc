// Stand-in for the game's net.minecraft.client.player.ClientInput.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** The local player's movement keys this tick and the move vector made from them. */
public class ClientInput {
    public Input keyPresses = new Input(false, false, false, false, false, false, false);
    protected Vec2 moveVector = new Vec2(0.0F, 0.0F);

    public void tick() {
    }

    public Vec2 getMoveVector() {
        return this.moveVector;
    }

    public boolean hasForwardImpulse() {
        return this.moveVector.y > 1.0E-5F;
    }
}
