/*
 * Mixin-generated setter on Entity that lets callers assign the pitch field as a raw field write.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/// Writes `Entity#xRot` directly.
@Mixin(Entity.class)
public interface RemotePlayerRotationAccess {
    @Accessor("xRot")
    void bedrockRemotePitch(float pitch);
}
