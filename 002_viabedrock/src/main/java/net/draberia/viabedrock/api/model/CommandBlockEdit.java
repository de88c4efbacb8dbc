/*
 * Carries a command-block edit over a plugin channel. The codec writes a 2225 VarInt header and
 * then the fields in declaration order, with the position in the 1.14 block-position format. read
 * rebuilds the record through the compact constructor, so decoded edits meet the same limits as
 * edits built locally.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record CommandBlockEdit(
        BlockPosition position,
        String command,
        int mode,
        boolean trackOutput,
        boolean conditional,
        boolean automatic,
        int tickDelay,
        boolean executeOnFirstTick
) {

    public static final String CHANNEL = "viabedrock:command_block_edit_v1";
    public static final int MAX_COMMAND_LENGTH = 32500;
    public static final Type<CommandBlockEdit> TYPE = new Type<>(CommandBlockEdit.class) {
        @Override
        public CommandBlockEdit read(ByteBuf buffer) {
            // Any header other than 2225 is rejected before a field is read.
            if (Types.VAR_INT.readPrimitive(buffer) != 2225) throw new IllegalArgumentException("Unsupported native command block edit");
            final CommandBlockEdit edit = new CommandBlockEdit(
                    Types.BLOCK_POSITION1_14.read(buffer), Types.STRING.read(buffer), Types.VAR_INT.readPrimitive(buffer),
                    buffer.readBoolean(), buffer.readBoolean(), buffer.readBoolean(), Types.VAR_INT.readPrimitive(buffer), buffer.readBoolean()
            );
            // Leftover bytes after the last flag make the whole edit invalid.
            if (buffer.isReadable()) throw new IllegalArgumentException("Unexpected command block edit fields");
            return edit;
        }

        @Override
        public void write(ByteBuf buffer, CommandBlockEdit edit) {
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.BLOCK_POSITION1_14.write(buffer, edit.position);
            Types.STRING.write(buffer, edit.command);
            Types.VAR_INT.writePrimitive(buffer, edit.mode);
            buffer.writeBoolean(edit.trackOutput);
            buffer.writeBoolean(edit.conditional);
            buffer.writeBoolean(edit.automatic);
            Types.VAR_INT.writePrimitive(buffer, edit.tickDelay);
            buffer.writeBoolean(edit.executeOnFirstTick);
        }
    };

    /**
     * Position and command must be present, the command may have at most 32500 characters, mode
     * must be 0, 1 or 2, and tickDelay cannot be negative; mode 3 or a delay of -1 throw here.
     */
    public CommandBlockEdit {
        if (position == null || command == null || command.length() > MAX_COMMAND_LENGTH || mode < 0 || mode > 2 || tickDelay < 0)
            throw new IllegalArgumentException("Invalid native command block edit");
    }

}
