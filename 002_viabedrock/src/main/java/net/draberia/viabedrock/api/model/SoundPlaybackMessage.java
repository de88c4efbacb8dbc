/*
 * Encodes and decodes the sound playback messages carried on the channel named by CHANNEL, as one
 * of three records: Play, Update or Stop. Every frame starts with a VarInt 1 and a VarInt
 * PROTOCOL_VERSION header, followed by one unsigned kind byte that picks the record and the fields
 * that come after it. Reading rejects a wrong header or an unknown kind with
 * IllegalArgumentException. Writing takes the kind byte from the record's kind() and then writes
 * the fields that match its runtime type, in the same order read expects them.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.model.PlaySound;
import net.draberia.viabedrock.protocol.model.SoundUpdate;

public sealed interface SoundPlaybackMessage permits SoundPlaybackMessage.Play, SoundPlaybackMessage.Update, SoundPlaybackMessage.Stop {

    String CHANNEL = "viabedrock:sound_playback";
    Type<SoundPlaybackMessage> TYPE = new Type<>(SoundPlaybackMessage.class) {
        @Override
        public SoundPlaybackMessage read(final ByteBuf buffer) {
            // Because of the short-circuit, a first VarInt other than 1 throws before the version
            // VarInt is consumed.
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != SoundPlaybackMessage.PROTOCOL_VERSION) {
                throw new IllegalArgumentException("Unsupported sound playback message");
            }
            // The kind is read unsigned, so it ranges from 0 to 255, and every value other than 0,
            // 1 or 2 falls to the default branch.
            return switch (buffer.readUnsignedByte()) {
                case KIND_PLAY -> new Play(
                        PlaySound.TYPE.read(buffer),
                        Types.STRING.read(buffer),
                        Types.VAR_INT.readPrimitive(buffer)
                );
                case KIND_UPDATE -> new Update(
                        buffer.readLongLE(),
                        SoundUpdate.readEvent(buffer)
                );
                case KIND_STOP -> new Stop(
                        Types.STRING.read(buffer),
                        buffer.readBoolean(),
                        buffer.readBoolean()
                );
                default -> throw new IllegalArgumentException("Unknown sound playback message");
            };
        }

        @Override
        public void write(final ByteBuf buffer, SoundPlaybackMessage value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, SoundPlaybackMessage.PROTOCOL_VERSION);
            // The byte comes from kind() so that read's switch selects the same record, and each
            // branch below must write its fields in exactly the order read consumes them.
            buffer.writeByte(value.kind());
            if (value instanceof Play play) {
                PlaySound.TYPE.write(buffer, play.sound);
                Types.STRING.write(buffer, play.fallback);
                Types.VAR_INT.writePrimitive(buffer, play.category);
            } else if (value instanceof Update update) {
                buffer.writeLongLE(update.handle);
                SoundUpdate.writeEvent(buffer, update.event);
            } else if (value instanceof Stop stop) {
                Types.STRING.write(buffer, stop.name);
                // Order matters: all comes before music, matching the two readBoolean calls in
                // read.
                buffer.writeBoolean(stop.all).writeBoolean(stop.music);
            }
        }
    };
    /**
     * Written by write and required by read, so a frame that carries any other version is
     * rejected.
     */
    int PROTOCOL_VERSION = 2225;
    int KIND_PLAY = 0;
    int KIND_UPDATE = 1;
    int KIND_STOP = 2;

    /**
     * Returns the KIND_* constant that write puts on the wire for this record.
     */
    int kind();

    record Play(PlaySound sound, String fallback, int category) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return KIND_PLAY;
        }
    }

    record Update(long handle, SoundUpdate.Event event) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return KIND_UPDATE;
        }
    }

    record Stop(String name, boolean all, boolean music) implements SoundPlaybackMessage {
        @Override
        public int kind() {
            return KIND_STOP;
        }
    }

}
