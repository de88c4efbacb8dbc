/*
 * Wraps one frame's vehicle sample, the kind BedrockVehiclePredictions.capture returns, so it can
 * be sent to the server as a serverbound custom payload. Its codec defers to the vehicle
 * prediction model's serializer in both directions, and its type comes from that model's channel.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.VehiclePrediction;

/**
 * Carries the predicted state of the driven vehicle for one frame. The bytes on the wire come from
 * VehiclePrediction.TYPE.
 */
public record VehiclePredictionPayload(VehiclePrediction prediction) implements CustomPacketPayload {

    public static final Type<VehiclePredictionPayload> TYPE = new Type<>(Identifier.parse(VehiclePrediction.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> VehiclePrediction.TYPE.write(buffer, payload.prediction),
            buffer -> new VehiclePredictionPayload(VehiclePrediction.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionPayload> type() {
        return TYPE;
    }

}
