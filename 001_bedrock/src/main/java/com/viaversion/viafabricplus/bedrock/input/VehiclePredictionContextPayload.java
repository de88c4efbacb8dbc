/*
 * Wraps the vehicle context the server sends, so BedrockVehiclePredictions can receive it as a
 * clientbound custom payload. Decoding reads one context through the model's serializer and wraps
 * it, and encoding writes the wrapped context the same way. The type is keyed by the context
 * model's channel, which is registered for the clientbound direction.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;

/**
 * Carries the vehicle the server lets the client predict, under its epoch.
 * The bytes on the wire come from VehiclePredictionContext.TYPE.
 */
public record VehiclePredictionContextPayload(VehiclePredictionContext context) implements CustomPacketPayload {

    public static final Type<VehiclePredictionContextPayload> TYPE = new Type<>(Identifier.parse(VehiclePredictionContext.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, VehiclePredictionContextPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> VehiclePredictionContext.TYPE.write(buffer, payload.context),
            buffer -> new VehiclePredictionContextPayload(VehiclePredictionContext.TYPE.read(buffer))
    );

    @Override
    public Type<VehiclePredictionContextPayload> type() {
        return TYPE;
    }

}
