/*
 * Decodes a sound file to signed 16-bit little-endian PCM, choosing the decoder by the leading
 * magic bytes: OggS goes to STB Vorbis in native memory, RIFF goes to the JDK's audio conversion,
 * and anything else fails. Both paths enforce the same sample cap. Every failure, including an
 * unavailable native decoder, is reported as IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

import org.lwjgl.stb.STBVorbis;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * Decodes a Bedrock sound file to 16-bit PCM: Ogg Vorbis with the game's Vorbis decoder and WAV
 * with the JDK. FMOD sound banks cannot be decoded.
 */
final class BedrockSoundFile {
    /**
     * 57,600,000 samples counted across all channels, which is at most 115,200,000 bytes of 16-bit
     * audio.
     */
    private static final int MAX_SAMPLES = 48_000 * 2 * 600;

    private BedrockSoundFile() {
    }

    static BedrockSoundBank.Audio read(final byte[] bytes) throws IOException {
        if (bytes == null) throw new IOException("Missing Bedrock sound");
        if (starts(bytes, "OggS")) return vorbis(bytes);
        if (starts(bytes, "RIFF")) return wave(bytes);
        // A leading FSB gets its own message; any other unknown header gets the general one.
        throw new IOException(starts(bytes, "FSB") ? "FMOD sound banks are not supported" : "Unknown Bedrock sound format");
    }

    /**
     * Compares the leading bytes with the characters of an ASCII magic string; shorter input never
     * matches.
     */
    private static boolean starts(final byte[] bytes, final String magic) {
        if (bytes.length < magic.length()) return false;
        for (int index = 0; index < magic.length(); index++) {
            if (bytes[index] != magic.charAt(index)) return false;
        }
        return true;
    }

    private static BedrockSoundBank.Audio wave(final byte[] bytes) throws IOException {
        try (AudioInputStream source = AudioSystem.getAudioInputStream(new ByteArrayInputStream(bytes))) {
            final AudioFormat format = source.getFormat();
            // Keeps the rate and channel count but asks for signed 16-bit little-endian samples;
            // the JDK either converts or refuses with IllegalArgumentException.
            final AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            try (AudioInputStream converted = AudioSystem.getAudioInputStream(pcm, source)) {
                // Reading one byte past the limit tells a sound that is too long from one exactly
                // at the limit, without reading the whole stream.
                final byte[] data = converted.readNBytes(MAX_SAMPLES * 2 + 1);
                if (data.length > MAX_SAMPLES * 2) throw new IOException("Bedrock sound is too long");
                return new BedrockSoundBank.Audio(pcm, data);
            }
        } catch (final UnsupportedAudioFileException | IllegalArgumentException invalid) {
            throw new IOException("Unreadable Bedrock WAV sound", invalid);
        }
    }

    private static BedrockSoundBank.Audio vorbis(final byte[] bytes) throws IOException {
        // The decoder reads from native memory, so the input is copied off-heap, and the outer
        // finally frees it on every path.
        final ByteBuffer encoded = MemoryUtil.memAlloc(bytes.length);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            encoded.put(bytes).flip();
            final IntBuffer channels = stack.mallocInt(1);
            final IntBuffer rate = stack.mallocInt(1);
            // Channel count and rate are written to stack buffers; samples come back interleaved
            // across channels in a native buffer the decoder allocates.
            final ShortBuffer samples = STBVorbis.stb_vorbis_decode_memory(encoded, channels, rate);
            if (samples == null) throw new IOException("Unreadable Bedrock Vorbis sound");
            try {
                if (samples.remaining() > MAX_SAMPLES) throw new IOException("Bedrock sound is too long");
                // Each short becomes two little-endian bytes, which matches the format built
                // below.
                final ByteBuffer data = ByteBuffer.allocate(samples.remaining() * 2).order(ByteOrder.LITTLE_ENDIAN);
                data.asShortBuffer().put(samples);
                return new BedrockSoundBank.Audio(new AudioFormat(rate.get(0), 16, channels.get(0), true, false), data.array());
            } finally {
                // Freed even when the length check throws.
                MemoryUtil.memFree(samples);
            }
        } catch (final LinkageError unavailable) {
            throw new IOException("The Vorbis decoder is unavailable", unavailable);
        } finally {
            MemoryUtil.memFree(encoded);
        }
    }
}
