/*
 * Carries a NativeContainerMessage as a custom packet payload, encoded and decoded with the
 * message's CURRENT_TYPE serializer.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerCurrentPayload(NativeContainerMessage message) implements CustomPacketPayload {

    public static final Type<NativeContainerCurrentPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_container_inputs_v2"));
    /**
     * NativeContainerFamiliesPayload wraps the same message type but uses FAMILIES_TYPE, so a
     * message written here has to be read back with this codec to match its layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerCurrentPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeContainerMessage.CURRENT_TYPE.write(buffer, payload.message),
            buffer -> new NativeContainerCurrentPayload(NativeContainerMessage.CURRENT_TYPE.read(buffer)));

    @Override
    public Type<NativeContainerCurrentPayload> type() {
        return TYPE;
    }
}
