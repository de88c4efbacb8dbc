/*
 * Opens or closes a command-block screen for a container id. The codec writes a 2225 VarInt
 * header, the open flag and the id, and adds a block position only for open messages.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CommandBlockOpen(boolean open, byte containerId, BlockPosition position) {

    public static final String CHANNEL = "viabedrock:command_block_open_v1";
    public static final Type<CommandBlockOpen> TYPE = new Type<>(CommandBlockOpen.class) {
        @Override
        public CommandBlockOpen read(ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 2225) throw new IllegalArgumentException("Unsupported command block screen");
            final boolean open = buffer.readBoolean();
            final byte id = buffer.readByte();
            // The position is read only when open, so a close message is four bytes: two for the
            // 2225 VarInt, one for the flag and one for the id.
            final BlockPosition position = open ? Types.BLOCK_POSITION1_14.read(buffer) : null;
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected command screen fields");
            return new CommandBlockOpen(open, id, position);
        }

        @Override
        public void write(ByteBuf buffer, CommandBlockOpen message) {
            Types.VAR_INT.writePrimitive(buffer, 2225);
            buffer.writeBoolean(message.open);
            buffer.writeByte(message.containerId);
            if (message.open) Types.BLOCK_POSITION1_14.write(buffer, message.position);
        }
    };

    /**
     * Ties the position to the flag in both directions: an open message without a position, or a
     * closed one with a position, throws.
     */
    public CommandBlockOpen {
        if (open != (position != null)) throw new IllegalArgumentException("Invalid command block screen position");
    }

}
