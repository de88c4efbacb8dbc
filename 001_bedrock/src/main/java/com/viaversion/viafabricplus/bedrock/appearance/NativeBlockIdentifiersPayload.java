/*
 * Wraps a `NativeBlockIdentifiers` message as a custom packet payload. It reads and writes the
 * message with that message type's own serializer on the `viabedrock:block_identifiers_v7`
 * channel.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;

/// Carries ViaBedrock's block identifier table.
public record NativeBlockIdentifiersPayload(NativeBlockIdentifiers message) implements CustomPacketPayload {
    /**
     * The channel identifier routes incoming payloads to this codec, so the sending side must use
     * exactly the same string.
     */
    public static final Type<NativeBlockIdentifiersPayload> TYPE = new Type<>(Identifier.parse("viabedrock:block_identifiers_v7"));
    /**
     * The codec adds no framing of its own; the message type's `write` and `read` define the whole
     * byte layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBlockIdentifiersPayload> CODEC = CustomPacketPayload.codec(
        (packet, buffer) -> NativeBlockIdentifiers.TYPE.write(buffer, packet.message),
        buffer -> new NativeBlockIdentifiersPayload(NativeBlockIdentifiers.TYPE.read(buffer))
    );

    @Override
    public Type<NativeBlockIdentifiersPayload> type() {
        return TYPE;
    }
}
