// Stand-in for the game's com.mojang.blaze3d.audio.Channel: one audio source of the sound device. No device is behind it.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/**
 * Plays nothing: a channel counts as playing from play() until destroy().
 */
public class Channel {
    private SoundBuffer buffer;
    private boolean playing;

    public static Channel create() {
        return new Channel();
    }

    public void attachStaticBuffer(final SoundBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * These setters ignore their values, where the game's channel passes them to its OpenAL
     * source.
     */
    public void setSelfPosition(final Vec3 position) {
    }

    public void setVolume(final float volume) {
    }

    public void setPitch(final float pitch) {
    }

    public void setRelative(final boolean relative) {
    }

    public void linearAttenuation(final float distance) {
    }

    public void disableAttenuation() {
    }

    public void play() {
        this.playing = this.buffer != null;
    }

    public boolean stopped() {
        return !this.playing;
    }

    public void destroy() {
        this.playing = false;
        this.buffer = null;
    }
}
