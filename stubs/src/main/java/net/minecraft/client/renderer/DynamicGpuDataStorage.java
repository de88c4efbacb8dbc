// Stand-in for the game's net.minecraft.client.renderer.DynamicGpuDataStorage.
package net.minecraft.client.renderer;

import java.nio.ByteBuffer;

/** Per-frame uniform storage that data blocks are written into. */
public interface DynamicGpuDataStorage {
    void endFrame();

    void close();

    /** A block of uniform data that writes itself into a buffer. */
    interface DynamicGpuData {
        void write(ByteBuffer buffer);
    }
}
