/*
 * Wraps one actor bounds message as a custom play payload; TYPE keys it by the channel the message
 * declares and CODEC carries it on the wire.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorBoundsMessage;

/** Actor bounds payload on the viabedrock:actor_bounds channel, coded by NativeActorBoundsMessage.TYPE. */
public record NativeActorBoundsPayload(NativeActorBoundsMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorBoundsPayload> TYPE = new Type<>(Identifier.parse(NativeActorBoundsMessage.CHANNEL));
    /**
     * Both directions delegate to the message's own type, so this record adds no bytes; a read
     * builds a fresh record around whatever that type returns.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorBoundsPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeActorBoundsMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeActorBoundsPayload(NativeActorBoundsMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeActorBoundsPayload> type() {
        return TYPE;
    }
}
