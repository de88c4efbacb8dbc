/*
 * Wraps a NativeActorMessage as a custom packet payload on the actor_state_v4 channel, encoding it
 * with QUERY_TYPE.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorMessage;

public record NativeActorQueryPayload(NativeActorMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorQueryPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_state_v4"));
    /**
     * QUERY_TYPE is used here rather than METADATA_TYPE, so the same message class can have a
     * different wire layout than on the v5 metadata channel.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorQueryPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeActorMessage.QUERY_TYPE.write(buffer, payload.message),
        buffer -> new NativeActorQueryPayload(NativeActorMessage.QUERY_TYPE.read(buffer))
    );

    @Override
    public Type<NativeActorQueryPayload> type() {
        return TYPE;
    }
}
