/*
 * Wraps the translator's particle playback message as a custom payload on that message's channel.
 * The encoding is delegated entirely to the message type's own writer and reader, so this record
 * only ties the message to a payload type.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeParticlePlaybackMessage;

/// A Bedrock particle effect to play, with its Java fallback.
public record NativeParticlePlaybackPayload(NativeParticlePlaybackMessage message) implements CustomPacketPayload {
    /**
     * The identifier is parsed from the message's channel constant, so the type matches whatever
     * channel the message declares.
     */
    public static final Type<NativeParticlePlaybackPayload> TYPE = new Type<>(Identifier.parse(NativeParticlePlaybackMessage.CHANNEL));
    /**
     * The codec serializes only the message, with no framing added around it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeParticlePlaybackPayload> CODEC = CustomPacketPayload.codec(
        (packet, buffer) -> NativeParticlePlaybackMessage.TYPE.write(buffer, packet.message),
        buffer -> new NativeParticlePlaybackPayload(NativeParticlePlaybackMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeParticlePlaybackPayload> type() {
        return TYPE;
    }
}
