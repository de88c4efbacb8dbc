/*
 * Encodes and decodes a sound update: a little-endian 64-bit handle followed by one event from a
 * closed set of seven variants. TYPE handles the handle itself and passes the event to readEvent
 * and writeEvent. Those two methods send the variant number twice, first as an unsigned varint and
 * then as a single byte, and reject input where the two differ. Each Event record reports its
 * number through id(), so the switch in readEvent and the id() values must stay in step.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;

import net.draberia.viabedrock.protocol.types.BedrockTypes;

public record SoundUpdate(long handle, Event event) {

    public static final Type<SoundUpdate> TYPE = new Type<>(SoundUpdate.class) {
        @Override
        public SoundUpdate read(ByteBuf buffer) {
            // The handle comes before the event on the wire, and write keeps the same order.
            final long handle = buffer.readLongLE();
            return new SoundUpdate(handle, readEvent(buffer));
        }

        @Override
        public void write(ByteBuf buffer, SoundUpdate value) {
            buffer.writeLongLE(value.handle);
            writeEvent(buffer, value.event);
        }
    };

    public static Event readEvent(ByteBuf buffer) {
        final int id = BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(buffer);
        // Ids outside 0 to 6 are rejected before the tag byte is consumed.
        if (id < 0 || id > 6) throw new IllegalArgumentException("Unknown sound update variant");

        final int unionId = buffer.readUnsignedByte();
        // The byte must repeat the variant number. For example, a Fade arrives as varint 3 then
        // byte 3; anything else is rejected.
        if (unionId != id) throw new IllegalArgumentException("Sound update tag does not match variant");

        return switch (id) {
            case 0 -> new Stop();
            case 1 -> new Volume(buffer.readFloatLE());
            case 2 -> new Pitch(buffer.readFloatLE());
            case 3 -> new Fade(buffer.readFloatLE(), buffer.readFloatLE());
            case 4 -> new Seek(buffer.readFloatLE());
            case 5 -> new Pause();
            case 6 -> new Resume();
            default -> throw new IllegalArgumentException("Unknown sound update variant");
        };
    }

    public static void writeEvent(ByteBuf buffer, Event event) {
        // Worked size for Fade(2.0, 0.5): the varint 3 takes one byte and the tag byte one more,
        // then two 4-byte floats follow, for 10 bytes in all. Stop, Pause and Resume write only
        // the two id bytes.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(buffer, event.id());
        buffer.writeByte(event.id());
        if (event instanceof Volume volume) {
            buffer.writeFloatLE(volume.volume);
        } else if (event instanceof Pitch pitch) {
            buffer.writeFloatLE(pitch.pitch);
        } else if (event instanceof Fade fade) {
            buffer.writeFloatLE(fade.duration).writeFloatLE(fade.targetVolume);
        } else if (event instanceof Seek seek) {
            buffer.writeFloatLE(seek.seconds);
        }
    }

    public sealed interface Event permits Stop, Volume, Pitch, Fade, Seek, Pause, Resume {

        /**
         * The wire variant number, shared by readEvent and writeEvent.
         */
        int id();

    }

    public record Stop() implements Event {
        @Override
        public int id() {
            return 0;
        }
    }

    public record Volume(float volume) implements Event {
        @Override
        public int id() {
            return 1;
        }
    }

    public record Pitch(float pitch) implements Event {
        @Override
        public int id() {
            return 2;
        }
    }

    public record Fade(float duration, float targetVolume) implements Event {
        @Override
        public int id() {
            return 3;
        }
    }

    public record Seek(float seconds) implements Event {
        @Override
        public int id() {
            return 4;
        }
    }

    public record Pause() implements Event {
        @Override
        public int id() {
            return 5;
        }
    }

    public record Resume() implements Event {
        @Override
        public int id() {
            return 6;
        }
    }

}
