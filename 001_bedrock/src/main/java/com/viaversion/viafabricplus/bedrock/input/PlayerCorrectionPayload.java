/*
 * Carries a player correction as a custom packet payload on one channel. The record adds no fields
 * of its own, so its bytes are exactly those written by the correction model's stream type.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerCorrection;

public record PlayerCorrectionPayload(PlayerCorrection correction) implements CustomPacketPayload {

    public static final Type<PlayerCorrectionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:player_correction_v3"));
    /**
     * Encoding and decoding go through PlayerCorrection.TYPE, so a read is the exact inverse of a
     * write.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerCorrectionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> PlayerCorrection.TYPE.write(buffer, payload.correction),
            buffer -> new PlayerCorrectionPayload(PlayerCorrection.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerCorrectionPayload> type() {
        return TYPE;
    }

}
