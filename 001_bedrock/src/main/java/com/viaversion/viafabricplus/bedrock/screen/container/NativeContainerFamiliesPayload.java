/*
 * Carries a NativeContainerMessage as a custom packet payload on the
 * viabedrock:native_container_inputs_v3 channel, using the message's FAMILIES_TYPE serializer for
 * both writing and reading.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerFamiliesPayload(NativeContainerMessage message) implements CustomPacketPayload {

    public static final Type<NativeContainerFamiliesPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_container_inputs_v3"));
    /**
     * NativeContainerCurrentPayload wraps the same message type with CURRENT_TYPE on the v2
     * channel; using FAMILIES_TYPE here is what separates the two layouts.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerFamiliesPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeContainerMessage.FAMILIES_TYPE.write(buffer, payload.message),
            buffer -> new NativeContainerFamiliesPayload(NativeContainerMessage.FAMILIES_TYPE.read(buffer)));

    @Override
    public Type<NativeContainerFamiliesPayload> type() {
        return TYPE;
    }
}
