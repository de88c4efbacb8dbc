/*
 * Bedrock flight physics for the local player while flying. applies holds only with a Bedrock
 * connection, flight enabled, the camera resolving to this player, no vehicle and a flight context
 * recorded for the player id. The other methods check applies first and then defer to the
 * library's flight and water models, either for a boolean or to overwrite only the vertical motion
 * component.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockFlightMotion;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.input.BedrockMovementEffects;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.FlightMovement;
import net.draberia.viabedrock.api.model.WaterMovement;

/// Bedrock flight physics for the local flying player.
public final class BedrockFlightPhysics {
    private BedrockFlightPhysics() {}

    public static boolean applies(final LocalPlayer player) {
        return BedrockInputPermissions.isBedrockConnection() && player.getAbilities().flying
            && PhysicalReplayContext.camera(Minecraft.getInstance().getCameraEntity()) == player
            && !player.isPassenger()
            && BedrockMovementEffects.flightContext(player.getId()) != null;
    }

    public static boolean retainSwimming(final Player player, final boolean original, final boolean actorSwimming) {
        // Non-local players, and local players outside Bedrock flight, keep the original swimming
        // value.
        return player instanceof LocalPlayer local && applies(local) ? actorSwimming : original;
    }

    public static boolean isJumping(final Player player) {
        // The library receives both the vanilla jump flag and whether Bedrock flight applies, and
        // combines them.
        return FlightMovement.isJumping(player.isJumping(), player instanceof LocalPlayer local && applies(local));
    }

    public static void applySwimmingControl(final LocalPlayer player) {
        // Only a flying swimmer in water who is not jumping gets the swim control; jumping leaves
        // the vertical motion to applyInput.
        if (!applies(player) || !player.isSwimming() || !player.isInWater() || isJumping(player)) {
            return;
        }
        // The block at the eye decides whether the player is breathing air or liquid.
        final BlockState material = player.level().getBlockState(BlockPos.containing(player.getEyePosition()));
        final Vec3 motion = player.getDeltaMovement();
        // The current and previous pitch give the look value, and the eye block's air and liquid
        // flags select breathing medium; horizontal motion is kept as is.
        final float vertical = WaterMovement.swimmingVertical(
            (float) motion.y,
            WaterMovement.swimmingLookY(player.getXRot(), player.xRotO),
            true, true, material.isAir(), material.liquid(), false
        );
        player.setDeltaMovement(motion.x, vertical, motion.z);
    }

    public static void applyInput(final LocalPlayer player) {
        if (!applies(player)) {
            return;
        }
        ((IBedrockFlightMotion) player).viaFabricPlusBedrock$prepareFlightInput(player.xxa, player.zza);
        final Vec3 motion = player.getDeltaMovement();
        // Jump and sneak key states together with the player's flight context determine the new
        // vertical speed; x and z are written back unchanged.
        final float vertical = FlightMovement.verticalInput(
            (float) motion.y,
            player.xxa,
            player.zza,
            true,
            player.input.keyPresses.jump(),
            player.input.keyPresses.shift(),
            false,
            false,
            BedrockMovementEffects.flightContext(player.getId())
        );
        player.setDeltaMovement(motion.x, vertical, motion.z);
    }

}
