// Stand-in for the game's net.minecraft.network.protocol.common.custom.CustomPacketPayload: a payload on a named channel.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamMemberEncoder;
import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    /**
     * B is unbounded here; the game's codec requires a ByteBuf subtype.
     */
    static <B, T extends CustomPacketPayload> StreamCodec<B, T> codec(final StreamMemberEncoder<B, T> encoder, final StreamDecoder<B, T> decoder) {
        return StreamCodec.ofMember(encoder, decoder);
    }

    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
