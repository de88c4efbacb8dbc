// Stand-in for the game's net.minecraft.client.renderer.DynamicGpuData.
package net.minecraft.client.renderer;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/** The per-frame transform uniforms: each draw's transform gets its own slice. */
public class DynamicGpuData {
    private static final int TRANSFORM_SIZE = 160;
    private int written;

    public GpuBufferSlice writeTransform(final Matrix4f modelView, final Matrix4f texture) {
        return this.writeTransform(modelView, new Vector4f(1.0F, 1.0F, 1.0F, 1.0F), new Vector3f(), texture);
    }

    /**
     * Writes nothing, unlike the game's class, which stores these values; each call only moves the
     * slice offset on by 160 bytes.
     */
    public GpuBufferSlice writeTransform(final Matrix4f modelView, final Vector4f colorModulator, final Vector3f modelOffset, final Matrix4f texture) {
        return new GpuBufferSlice((long) this.written++ * TRANSFORM_SIZE, TRANSFORM_SIZE);
    }

    public void reset() {
        this.written = 0;
    }

    public void close() {
        this.written = 0;
    }
}
