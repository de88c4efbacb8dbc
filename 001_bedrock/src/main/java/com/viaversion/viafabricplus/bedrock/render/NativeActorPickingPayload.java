/*
 * Wraps a NativeActorPickingMessage as a custom packet payload on the actor_picking_v2 channel,
 * with NativeActorPickingMessage.TYPE doing all of the encoding.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorPickingMessage;

public record NativeActorPickingPayload(NativeActorPickingMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorPickingPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_picking_v2"));
    /**
     * The writer and the reader both delegate to the same TYPE codec, so this record adds no
     * fields of its own to the payload bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorPickingPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeActorPickingMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeActorPickingPayload(NativeActorPickingMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeActorPickingPayload> type() {
        return TYPE;
    }
}
