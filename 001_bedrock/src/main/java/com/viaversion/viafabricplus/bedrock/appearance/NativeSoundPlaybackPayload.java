/*
 * Wraps the translator's sound playback message as a custom payload on the message's channel. The
 * message type's writer and reader do all the encoding.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;

/// A Bedrock sound to play, update or stop.
public record NativeSoundPlaybackPayload(SoundPlaybackMessage message) implements CustomPacketPayload {
    /**
     * The payload type takes its identifier from the shared channel constant.
     */
    public static final Type<NativeSoundPlaybackPayload> TYPE = new Type<>(Identifier.parse(SoundPlaybackMessage.CHANNEL));
    /**
     * The codec round-trips just the wrapped message and adds no header bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSoundPlaybackPayload> CODEC = CustomPacketPayload.codec(
        (packet, buffer) -> SoundPlaybackMessage.TYPE.write(buffer, packet.message),
        buffer -> new NativeSoundPlaybackPayload(SoundPlaybackMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeSoundPlaybackPayload> type() {
        return TYPE;
    }
}
