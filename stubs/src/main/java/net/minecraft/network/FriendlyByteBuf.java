// Stand-in for the game's net.minecraft.network.FriendlyByteBuf: a Netty buffer the packet codecs write to.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

public class FriendlyByteBuf extends WrappedByteBuf {

    public FriendlyByteBuf(final ByteBuf source) {
        super(source);
    }

    /** A 7-bit-group integer, low bits first, at most 5 bytes. */
    public int readVarInt() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            final byte next = this.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalArgumentException("VarInt too big");
    }
}
