/*
 * Reports at each continueAttack call whether mining is being held on a block, and sends that
 * state to BedrockMiningInput. While that input applies, continueAttack also sees no miss
 * cooldown, so mining carries on after a missed swing.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.misc;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.input.BedrockMiningInput;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

import org.objectweb.asm.Opcodes;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Minecraft.class)
public abstract class MixinBedrockMiningInput {
    @Shadow
    private int missTime;

    /**
     * Runs at HEAD, so the report uses state from before vanilla handling. It is true only if
     * attack is held, the miss cooldown is over or ignored, a player and level exist, no item is
     * in use, and the crosshair hits a non-air block.
     */
    @Inject(method = "continueAttack", at = @At("HEAD"), require = 1)
    private void reportBedrockMiningInput(boolean attacking, CallbackInfo ci) {
        Minecraft client = (Minecraft)(Object)this;
        boolean continuing = attacking
                && (missTime <= 0 || BedrockMiningInput.applies())
                && client.player != null
                && !client.player.isUsingItem()
                && client.level != null
                && client.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK
                && !client.level.getBlockState(hit.getBlockPos()).isAir();

        BedrockMiningInput.send(continuing);
    }

    @ModifyExpressionValue(
            method = "continueAttack",
            at = @At(
                    value = "FIELD",
                    target = "Lnet/minecraft/client/Minecraft;missTime:I",
                    opcode = Opcodes.GETFIELD
            ),
            require = 1
    )
    private int continueBedrockMiningAfterMiss(int missTime) {
        return BedrockMiningInput.applies() ? 0 : missTime;
    }
}
