/*
 * Wraps one player's flight attributes as a custom packet payload, routed by the channel name the
 * model declares. Encoding and decoding both go straight to the model's serializer, so the payload
 * adds nothing to the bytes.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.FlightMovementContext;

/**
 * Carries the flight attributes of one player.
 * The bytes on the wire come from FlightMovementContext.TYPE.
 */
public record FlightMovementPayload(FlightMovementContext context) implements CustomPacketPayload {

    /**
     * Parsed once when the class loads, so a malformed channel name fails then rather than on the
     * first send.
     */
    public static final Type<FlightMovementPayload> TYPE = new Type<>(Identifier.parse(FlightMovementContext.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, FlightMovementPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> FlightMovementContext.TYPE.write(buffer, payload.context),
            buffer -> new FlightMovementPayload(FlightMovementContext.TYPE.read(buffer))
    );

    @Override
    public Type<FlightMovementPayload> type() {
        return TYPE;
    }

}
