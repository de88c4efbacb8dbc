/*
 * Carries a NativeContainerAction as a custom packet payload on the
 * viabedrock:native_container_inputs_v2 channel, with a codec that passes the bytes to
 * NativeContainerAction.TYPE in both directions.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeContainerAction;

public record NativeContainerActionPayload(NativeContainerAction action) implements CustomPacketPayload {

    /**
     * NativeContainerCurrentPayload uses this same identifier string; the two records differ only
     * in which serializer their codec calls.
     */
    public static final Type<NativeContainerActionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_container_inputs_v2"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerActionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeContainerAction.TYPE.write(buffer, payload.action),
            buffer -> new NativeContainerActionPayload(NativeContainerAction.TYPE.read(buffer)));

    @Override
    public Type<NativeContainerActionPayload> type() {
        return TYPE;
    }
}
