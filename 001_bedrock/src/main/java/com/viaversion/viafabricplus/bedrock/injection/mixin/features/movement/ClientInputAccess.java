/*
 * A mixin accessor: calling bedrockMoveVector on a ClientInput assigns the given Vec2 straight to
 * its moveVector field.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import net.minecraft.client.player.ClientInput;
import net.minecraft.world.phys.Vec2;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Writes `ClientInput#moveVector`, so replay can put back a recorded input poll.
@Mixin(ClientInput.class)
public interface ClientInputAccess {
    @Accessor("moveVector")
    void bedrockMoveVector(Vec2 moveVector);
}
