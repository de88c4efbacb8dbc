/*
 * Wraps one update of the open native container's data values as a custom play payload; TYPE keys
 * it by the data model's channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerData;

/**
 * New data values (such as progress) of the open native container. The body is exactly what NativeContainerData.TYPE writes.
 */
public record NativeContainerDataPayload(NativeContainerData data) implements CustomPacketPayload {
    public static final String CHANNEL = NativeContainerData.CHANNEL;
    public static final Type<NativeContainerDataPayload> TYPE = new Type<>(Identifier.parse(CHANNEL));
    /**
     * Reading builds a new record around each decoded value; nothing is checked or cached here.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerDataPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerData.TYPE.write(buffer, payload.data),
        buffer -> new NativeContainerDataPayload(NativeContainerData.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerDataPayload> type() {
        return TYPE;
    }
}
