/*
 * Carries a NativeContainerStatus as a custom packet payload on the channel that model names. Both
 * codec directions delegate to NativeContainerStatus.TYPE and add nothing around it.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerStatus;

/**
 * The translator's answer to a count-one activation. The body is exactly what NativeContainerStatus.TYPE writes.
 */
public record NativeContainerStatusPayload(NativeContainerStatus status) implements CustomPacketPayload {
    public static final String CHANNEL = NativeContainerStatus.CHANNEL;
    /**
     * The payload type is keyed by the model's own channel string, so both sides match only while
     * they use NativeContainerStatus.CHANNEL.
     */
    public static final Type<NativeContainerStatusPayload> TYPE = new Type<>(Identifier.parse(CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerStatusPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerStatus.TYPE.write(buffer, payload.status),
        buffer -> new NativeContainerStatusPayload(NativeContainerStatus.TYPE.read(buffer))
    );

    @Override
    public Type<NativeContainerStatusPayload> type() {
        return TYPE;
    }
}
