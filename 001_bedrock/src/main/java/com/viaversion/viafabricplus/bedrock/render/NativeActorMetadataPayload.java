/*
 * Wraps a NativeActorMessage as a custom packet payload on the actor_state_v5 channel, encoding it
 * with METADATA_TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorMessage;

public record NativeActorMetadataPayload(NativeActorMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorMetadataPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_state_v5"));
    /**
     * Both directions go through METADATA_TYPE, so the bytes are defined by that codec alone. The
     * query payload carries the same message type but uses QUERY_TYPE on a separate channel.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorMetadataPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeActorMessage.METADATA_TYPE.write(buffer, payload.message),
        buffer -> new NativeActorMetadataPayload(NativeActorMessage.METADATA_TYPE.read(buffer))
    );

    @Override
    public Type<NativeActorMetadataPayload> type() {
        return TYPE;
    }
}
