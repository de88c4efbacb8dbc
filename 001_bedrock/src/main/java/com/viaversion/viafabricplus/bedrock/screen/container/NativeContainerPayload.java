/*
 * Wraps one NativeContainerMessage as a Minecraft custom packet payload on the
 * viabedrock:native_container_inputs_v1 channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_inputs_v1"));
    /**
     * Both directions delegate to NativeContainerMessage.TYPE, so the bytes on the wire are
     * whatever that type writes and reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerPayload(NativeContainerMessage.TYPE.read(buffer)));

    @Override
    public Type<NativeContainerPayload> type() {
        return TYPE;
    }
}
