/*
 * Wraps one NativeContainerMessage as a custom packet payload on the
 * viabedrock:native_container_inputs_v4 channel, encoded with the workstation codec.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerMessage;

public record NativeContainerWorkstationsPayload(NativeContainerMessage message) implements CustomPacketPayload {
    public static final Type<NativeContainerWorkstationsPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:native_container_inputs_v4"));
    /**
     * Uses NativeContainerMessage.WORKSTATIONS_TYPE rather than TYPE, so this payload and
     * NativeContainerPayload carry the same record type in different wire formats.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerWorkstationsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeContainerMessage.WORKSTATIONS_TYPE.write(buffer, payload.message),
        buffer -> new NativeContainerWorkstationsPayload(NativeContainerMessage.WORKSTATIONS_TYPE.read(buffer)));

    @Override
    public Type<NativeContainerWorkstationsPayload> type() {
        return TYPE;
    }
}
