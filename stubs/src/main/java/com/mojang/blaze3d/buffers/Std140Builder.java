// Stand-in for the game's com.mojang.blaze3d.buffers.Std140Builder.
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;

/** Writes values into a buffer with the std140 uniform-block alignment rules. */
public final class Std140Builder {
    private final ByteBuffer buffer;
    private final int start;

    private Std140Builder(final ByteBuffer buffer) {
        this.buffer = buffer;
        this.start = buffer.position();
    }

    public static Std140Builder intoBuffer(final ByteBuffer buffer) {
        return new Std140Builder(buffer);
    }

    private void align(final int alignment) {
        final int offset = this.buffer.position() - this.start;
        this.buffer.position(this.start + (offset + alignment - 1) / alignment * alignment);
    }

    /** A vec4: aligned to 16 bytes, four floats. */
    public Std140Builder putVec4(final float x, final float y, final float z, final float w) {
        this.align(16);
        this.buffer.putFloat(x).putFloat(y).putFloat(z).putFloat(w);
        return this;
    }
}
