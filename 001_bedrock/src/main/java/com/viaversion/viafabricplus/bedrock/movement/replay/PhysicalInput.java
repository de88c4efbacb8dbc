/*
 * Snapshots the client input's held keys and move vector so a recorded step can be replayed with
 * the same input. capture reads both from a ClientInput; restore writes the keys back and sets the
 * move vector through an accessor rather than recomputing it from the keys.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.ClientInputAccess;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/**
 * One poll of the movement input: the keys held and the move vector made from them.
 */
public record PhysicalInput(Input keyPresses, float moveX, float moveY) {

    public static PhysicalInput capture(final ClientInput input) {
        final Vec2 move = input.getMoveVector();
        return new PhysicalInput(input.keyPresses, move.x, move.y);
    }

    public void restore(final ClientInput input) {
        input.keyPresses = this.keyPresses;
        ((ClientInputAccess) input).bedrockMoveVector(new Vec2(this.moveX, this.moveY));
    }
}
