// Stand-in for the game's com.mojang.blaze3d.audio.SoundBuffer: decoded audio handed to a channel.
package com.mojang.blaze3d.audio;

import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

public class SoundBuffer {
    /**
     * Keeps neither the data nor the format.
     */
    public SoundBuffer(final ByteBuffer data, final AudioFormat format) {
    }
}
