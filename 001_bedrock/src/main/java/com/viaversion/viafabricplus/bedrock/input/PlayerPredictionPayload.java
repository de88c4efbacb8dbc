/*
 * Packages one frame of the local player's predicted state for sending on the prediction channel.
 * The record does no encoding itself: the codec delegates to the prediction model's serializer,
 * and type() returns the shared TYPE so the networking layer can find that codec.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerPrediction;

/**
 * Carries the local player's predicted state for one completed frame. The bytes on the wire come
 * from PlayerPrediction.TYPE.
 */
public record PlayerPredictionPayload(PlayerPrediction prediction) implements CustomPacketPayload {

    public static final Type<PlayerPredictionPayload> TYPE = new Type<>(Identifier.parse(PlayerPrediction.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerPredictionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> PlayerPrediction.TYPE.write(buffer, payload.prediction),
            buffer -> new PlayerPredictionPayload(PlayerPrediction.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerPredictionPayload> type() {
        return TYPE;
    }

}
