/*
 * Carries one animation command and the actors it targets over CHANNEL, with TYPE as the wire
 * codec. The payload is two fixed VarInt header values, the command in ActorAnimationCommand's own
 * encoding, a target count, and 33 bytes per target. Reading and writing both enforce
 * MAX_PAYLOAD_BYTES, and the constructor enforces MAX_TARGETS.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;

public record NativeAnimationMessage(ActorAnimationCommand command, List<Target> targets) {

    public static final String CHANNEL = "viabedrock:actor_animation";
    public static final int MAX_TARGETS = 16_384;
    public static final int MAX_PAYLOAD_BYTES = 1_048_576;

    public static final Type<NativeAnimationMessage> TYPE = new Type<>(NativeAnimationMessage.class) {
        @Override
        public NativeAnimationMessage read(final ByteBuf buffer) {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES
                    || Types.VAR_INT.readPrimitive(buffer) != 1
                    || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native animation message");
            }
            final ActorAnimationCommand command = ActorAnimationCommand.TYPE.read(buffer);
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // Each target takes 33 bytes: two UUIDs and a boolean
            if (count < 0 || count > MAX_TARGETS || count > buffer.readableBytes() / 33) {
                throw new IllegalArgumentException("Invalid native animation target count");
            }
            final List<Target> targets = new ArrayList<>(count);
            for (int i = 0; i < count; i++) {
                targets.add(new Target(Types.UUID.read(buffer), Types.UUID.read(buffer), buffer.readBoolean()));
            }
            // Bytes left over after the last target fail the read instead of being ignored.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native animation data");
            return new NativeAnimationMessage(command, targets);
        }

        @Override
        public void write(final ByteBuf out, final NativeAnimationMessage message) {
            // The size is measured from the starting writer index, so bytes already in out do not
            // count toward the limit.
            final int start = out.writerIndex();
            Types.VAR_INT.writePrimitive(out, 1);
            Types.VAR_INT.writePrimitive(out, 2225);
            ActorAnimationCommand.TYPE.write(out, message.command);
            Types.VAR_INT.writePrimitive(out, message.targets.size());
            for (final Target target : message.targets) {
                Types.UUID.write(out, target.uuid);
                Types.UUID.write(out, target.lifetime);
                out.writeBoolean(target.localPlayer);
            }
            if (out.writerIndex() - start > MAX_PAYLOAD_BYTES) {
                throw new IllegalArgumentException("Native animation exceeds the payload limit");
            }
        }
    };

    public NativeAnimationMessage {
        // The immutable copy is stored before the limit check. List.copyOf also rejects a null
        // list or a null target.
        targets = List.copyOf(targets);
        if (targets.size() > MAX_TARGETS) throw new IllegalArgumentException("Too many native animation targets");
    }

    public record Target(UUID uuid, UUID lifetime, boolean localPlayer) {
    }
}
