/*
 * Wraps one animation message as a custom play payload so it can travel on the channel named by
 * the message type, with TYPE as its key and CODEC as its wire form.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeAnimationMessage;

/** Animation command payload on the viabedrock:actor_animation channel, coded by NativeAnimationMessage.TYPE. */
public record NativeActorAnimationPayload(NativeAnimationMessage message) implements CustomPacketPayload {
    public static final Type<NativeActorAnimationPayload> TYPE = new Type<>(Identifier.parse(NativeAnimationMessage.CHANNEL));
    /**
     * Adds no framing of its own: the body is exactly the bytes the message type writes and reads.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorAnimationPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeAnimationMessage.TYPE.write(buffer, payload.message),
        buffer -> new NativeActorAnimationPayload(NativeAnimationMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeActorAnimationPayload> type() {
        return TYPE;
    }
}
