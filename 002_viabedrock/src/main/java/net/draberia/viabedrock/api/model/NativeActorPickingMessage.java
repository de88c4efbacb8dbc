/*
 * Encodes and decodes the picking payload on CHANNEL: a Snapshot of proxy parts for an owner, or a
 * Remove for that owner. TYPE reads two fixed VarInt header values, a kind byte (0 snapshot, 1
 * remove), the owner and lifetime UUIDs, then for a snapshot the reach padding, a part count and
 * each part's UUID and three float sizes. The records check their rules in their constructors, so
 * decoding rejects the same values that direct construction does.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

public sealed interface NativeActorPickingMessage {

    String CHANNEL = "viabedrock:actor_picking_v2";
    int MAX_PAYLOAD_BYTES = 8_240;

    Type<NativeActorPickingMessage> TYPE = new Type<>(NativeActorPickingMessage.class) {
        @Override
        public NativeActorPickingMessage read(final ByteBuf buffer) {
            // The size limit is checked before anything is consumed. A full 256-part snapshot
            // encodes to 7,210 bytes, which fits under 8,240.
            if (buffer.readableBytes() > NativeActorPickingMessage.MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 2 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native actor picking state");
            }
            final int kind = buffer.readUnsignedByte();
            final UUID owner = Types.UUID.read(buffer);
            final UUID lifetime = Types.UUID.read(buffer);
            final NativeActorPickingMessage message;
            if (kind == 0) {
                final float reachPadding = buffer.readFloat();
                final int count = Types.VAR_INT.readPrimitive(buffer);
                // Checking the count before allocating stops a large VarInt from sizing the list.
                // Snapshot enforces the same cap of 256.
                if (count < 0 || count > 256) throw new IllegalArgumentException("Invalid native picking part count");
                final List<Part> parts = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    // Arguments are evaluated left to right, so the UUID is read first, then
                    // widthX, height and widthZ, matching the write order.
                    parts.add(new Part(Types.UUID.read(buffer), buffer.readFloat(), buffer.readFloat(), buffer.readFloat()));
                }
                message = new Snapshot(owner, lifetime, reachPadding, parts);
            } else {
                if (kind != 1) throw new IllegalArgumentException("Unknown native picking message");
                message = new Remove(owner, lifetime);
            }
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native picking data");
            return message;
        }

        @Override
        public void write(final ByteBuf out, final NativeActorPickingMessage value) {
            Types.VAR_INT.writePrimitive(out, 2);
            Types.VAR_INT.writePrimitive(out, 2225);
            // The interface is sealed to Snapshot and Remove, so anything that is not a Snapshot
            // is written as kind 1.
            out.writeByte(value instanceof Snapshot ? 0 : 1);
            Types.UUID.write(out, value.owner());
            Types.UUID.write(out, value.lifetime());
            if (value instanceof final Snapshot snapshot) {
                out.writeFloat(snapshot.reachPadding());
                Types.VAR_INT.writePrimitive(out, snapshot.parts().size());
                for (final Part part : snapshot.parts()) {
                    Types.UUID.write(out, part.proxy());
                    out.writeFloat(part.widthX()).writeFloat(part.height()).writeFloat(part.widthZ());
                }
            }
        }
    };

    UUID owner();

    UUID lifetime();

    record Part(UUID proxy, float widthX, float height, float widthZ) {
        public Part {
            Objects.requireNonNull(proxy);
            for (final float dimension : new float[]{widthX, height, widthZ}) {
                // Zero is allowed, so a flat part passes here, but Snapshot then accepts it only
                // with zero reach padding.
                if (!Float.isFinite(dimension) || dimension < 0.0F || dimension >= 2E09F) {
                    throw new IllegalArgumentException("Invalid native picking dimension");
                }
            }
        }
    }

    record Snapshot(UUID owner, UUID lifetime, float reachPadding, List<Part> parts) implements NativeActorPickingMessage {
        public Snapshot {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(lifetime);
            // Copying first makes the stored list immutable and rejects a null list or null
            // element before the checks run.
            parts = List.copyOf(parts);
            if (!Float.isFinite(reachPadding) || reachPadding < 0.0F) throw new IllegalArgumentException("Invalid native picking reach padding");
            final HashSet<UUID> ids = new HashSet<>();
            if (parts.size() > 256) throw new IllegalArgumentException("Too many native picking parts");
            for (final Part part : parts) {
                // With padding 0.25, a 0.5 × 2 × 1 part passes; padding 0.4 fails because 0.8 >
                // 0.5.
                if (reachPadding * 2.0F > Math.min(part.widthX(), Math.min(part.height(), part.widthZ()))) {
                    throw new IllegalArgumentException("Native picking reach padding exceeds part dimensions");
                }
                // A false return from add marks a second part with the same proxy UUID.
                if (part.proxy().equals(owner) || !ids.add(part.proxy())) throw new IllegalArgumentException("Invalid native picking proxy identity");
            }
        }
    }

    record Remove(UUID owner, UUID lifetime) implements NativeActorPickingMessage {
        public Remove {
            Objects.requireNonNull(owner);
            Objects.requireNonNull(lifetime);
        }
    }
}
