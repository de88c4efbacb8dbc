/*
 * Carries a player mode message as a custom packet payload on one channel. The wire bytes are
 * exactly those produced by the message model's stream type, with nothing added by this record.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerModeMessage;

public record PlayerModePayload(PlayerModeMessage message) implements CustomPacketPayload {

    public static final Type<PlayerModePayload> TYPE = new Type<>(Identifier.parse("viabedrock:player_mode_v1"));
    /**
     * Round-trips the message through PlayerModeMessage.TYPE in both directions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerModePayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> PlayerModeMessage.TYPE.write(buffer, payload.message),
            buffer -> new PlayerModePayload(PlayerModeMessage.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerModePayload> type() {
        return TYPE;
    }

}
