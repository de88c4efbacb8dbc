/*
 * Tells a Bedrock server whether the player is still mining, through a custom payload. Nothing is
 * sent unless the connection is Bedrock, exists, and accepts the payload type.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.world.level.GameType;
import net.draberia.viabedrock.api.model.PlayerMiningInput;

public final class BedrockMiningInput {

    private BedrockMiningInput() {
    }

    /**
     * True only in survival, so mining continuation is reported only there.
     */
    public static boolean applies() {
        final var client = Minecraft.getInstance();
        return supported() && client.gameMode != null
                && client.gameMode.getPlayerMode() == GameType.SURVIVAL;
    }

    /**
     * A payload is still sent outside survival, but it always carries false there, since
     * continuing is combined with applies().
     */
    public static void send(final boolean continuing) {
        if (supported()) {
            ClientPlayNetworking.send(new PlayerMiningInputPayload(
                    new PlayerMiningInput(continuing && applies())));
        }
    }

    private static boolean supported() {
        return BedrockInputPermissions.isBedrockConnection() && Minecraft.getInstance().getConnection() != null
                && ClientPlayNetworking.canSend(PlayerMiningInputPayload.TYPE);
    }
}
