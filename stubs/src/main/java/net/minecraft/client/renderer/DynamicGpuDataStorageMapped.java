// Stand-in for the game's net.minecraft.client.renderer.DynamicGpuDataStorageMapped.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Uniform storage of fixed-size blocks: each write takes the next block of the frame's buffer
 * (growing it when full) and returns its slice; a new frame starts from the first block again.
 */
public class DynamicGpuDataStorageMapped<T extends DynamicGpuDataStorage.DynamicGpuData> implements DynamicGpuDataStorage {
    private final String label;
    private final int blockSize;
    private ByteBuffer buffer;
    private int used;

    public DynamicGpuDataStorageMapped(final String label, final int blockSize, final int initialCapacity, final int framesInFlight) {
        this.label = label;
        this.blockSize = blockSize;
        this.buffer = ByteBuffer.allocate(blockSize * initialCapacity).order(ByteOrder.nativeOrder());
    }

    public GpuBufferSlice writeData(final T data) {
        if (this.buffer == null) throw new IllegalStateException(this.label + " is closed");
        final int offset = this.used * this.blockSize;
        if (offset + this.blockSize > this.buffer.capacity()) {
            final ByteBuffer grown = ByteBuffer.allocate(this.buffer.capacity() * 2).order(ByteOrder.nativeOrder());
            grown.put(this.buffer.clear());
            this.buffer = grown;
        }
        data.write(this.buffer.slice(offset, this.blockSize).order(ByteOrder.nativeOrder()));
        this.used++;
        return new GpuBufferSlice(offset, this.blockSize);
    }

    /** The bytes written at a slice. */
    public ByteBuffer read(final GpuBufferSlice slice) {
        return this.buffer.slice((int) slice.offset(), (int) slice.length()).order(ByteOrder.nativeOrder());
    }

    @Override
    public void endFrame() {
        this.used = 0;
    }

    @Override
    public void close() {
        this.buffer = null;
    }
}
