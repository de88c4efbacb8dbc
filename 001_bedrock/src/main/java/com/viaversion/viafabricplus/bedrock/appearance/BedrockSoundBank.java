/*
 * Holder for decoded audio: Audio pairs a PCM format with its sample bytes, as BedrockSoundFile
 * produces them.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import javax.sound.sampled.AudioFormat;

/**
 * Decoded Bedrock audio.
 */
final class BedrockSoundBank {
    private BedrockSoundBank() {
    }

    /**
     * Interleaved PCM samples in the given format.
     */
    record Audio(AudioFormat format, byte[] data) {
    }
}
