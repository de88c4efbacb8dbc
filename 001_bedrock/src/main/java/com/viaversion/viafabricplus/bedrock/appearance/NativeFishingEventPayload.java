/*
 * Wraps the translator's fishing event record as a custom payload on the record's own channel. Its
 * stream codec leaves the whole byte layout to the record type's reader and writer.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeFishingEvent;

/// A fishing hook event whose wake and splash particles the client plays.
public record NativeFishingEventPayload(NativeFishingEvent message) implements CustomPacketPayload {
    /**
     * The payload's identity comes from the shared channel constant, so both ends of the
     * connection agree on it.
     */
    public static final Type<NativeFishingEventPayload> TYPE = new Type<>(Identifier.parse(NativeFishingEvent.CHANNEL));
    /**
     * The codec writes and reads only the wrapped message; the payload adds no bytes of its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFishingEventPayload> CODEC = CustomPacketPayload.codec(
        (packet, buffer) -> NativeFishingEvent.TYPE.write(buffer, packet.message),
        buffer -> new NativeFishingEventPayload(NativeFishingEvent.TYPE.read(buffer))
    );

    @Override
    public Type<NativeFishingEventPayload> type() {
        return TYPE;
    }
}
