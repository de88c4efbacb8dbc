/*
 * Carries a NativeActorMessage as a custom payload on the viabedrock:actor_state_v6 channel.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorMessage;

public record NativeActorColorPayload(NativeActorMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorColorPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_state_v6"));
    /**
     * Writing and reading both use NativeActorMessage.COLOR_TYPE, so that codec alone defines this
     * payload's wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorColorPayload> CODEC = CustomPacketPayload.codec(
            (value, buffer) -> NativeActorMessage.COLOR_TYPE.write(buffer, value.message),
            buffer -> new NativeActorColorPayload(NativeActorMessage.COLOR_TYPE.read(buffer))
    );

    @Override
    public Type<NativeActorColorPayload> type() {
        return TYPE;
    }
}
