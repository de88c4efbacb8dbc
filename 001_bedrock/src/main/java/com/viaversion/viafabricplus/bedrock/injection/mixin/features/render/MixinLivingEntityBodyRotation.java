/*
 * For remote players with native actor state, the vanilla head-turn body rotation is replaced with
 * Bedrock's rule. A per-entity BedrockPlayerBodyRotation is told each tick whether the actor is
 * native and returns a starting body yaw. That yaw feeds the static tick together with head yaw,
 * horizontal movement, swing state and riding state. Movement comes from the interpolation
 * handler's body displacement when one is available; otherwise it is the position minus the
 * previous position. Non-native players fall through to vanilla.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.movement.RemotePlayerInterpolationHandler;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerBodyRotation;

import net.minecraft.client.player.RemotePlayer;
import net.minecraft.world.entity.LivingEntity;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Applies Bedrock's body-yaw state machine to remote players that have native actor state.
 */
@Mixin(LivingEntity.class)
public abstract class MixinLivingEntityBodyRotation {

    /**
     * Created lazily on the first tick of a RemotePlayer and kept per entity; it stays null for
     * every other living entity.
     */
    @Unique
    private BedrockPlayerBodyRotation nativeBodyRotation;

    @Inject(method = "tickHeadTurn", at = @At("HEAD"), cancellable = true)
    private void nativePlayerBodyRotation(float javaTarget, CallbackInfo ci) {
        if (!((Object) this instanceof RemotePlayer player)) {
            return;
        }

        if (nativeBodyRotation == null) {
            nativeBodyRotation = new BedrockPlayerBodyRotation();
        }

        boolean nativeActor = BedrockActorState.state(player.getUUID()) != null;
        // Runs before the native check, so the state machine is also updated on ticks where the
        // actor is not native.
        float body = nativeBodyRotation.beginTick(nativeActor, player.yBodyRot);
        if (!nativeActor) {
            return;
        }

        RemotePlayerInterpolationHandler interpolation = player.getInterpolation() instanceof RemotePlayerInterpolationHandler handler ? handler : null;
        Position3f displacement = interpolation == null ? null : interpolation.bodyDisplacement();
        // Moving the previous body yaw to the new start keeps render interpolation from sweeping
        // from the stale yBodyRot.
        if (body != player.yBodyRot) {
            player.yBodyRotO = body;
        }

        player.yBodyRot = BedrockPlayerBodyRotation.tick(
            body,
            player.getYRot(),
            displacement == null ? (float) player.getX() - (float) player.xo : displacement.x(),
            displacement == null ? (float) player.getZ() - (float) player.zo : displacement.z(),
            player.getSwingAnimation(1.0F) > 0.0F,
            player.isPassenger()
        );
        // Called only after the displacement has been read for this tick.
        if (interpolation != null) {
            interpolation.finishBodyTick();
        }
        // Skips vanilla tickHeadTurn, but only for native actors.
        ci.cancel();
    }

}
