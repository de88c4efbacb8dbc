// Stand-in for the game's com.mojang.blaze3d.systems.RenderSystem.
package com.mojang.blaze3d.systems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.DynamicGpuData;

/** Global render state: the device, the sampler cache and the per-frame uniform storage. */
public final class RenderSystem {
    /**
     * Created when the class loads, so getDevice always returns it; the game's RenderSystem throws
     * until its device is initialized.
     */
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final DynamicGpuData DYNAMIC_UNIFORMS = new DynamicGpuData();

    private RenderSystem() {
    }

    /** The game renders on its main thread. */
    public static boolean isOnRenderThread() {
        return Minecraft.getInstance().isSameThread();
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) throw new IllegalStateException("Rendersystem called from wrong thread");
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    public static DynamicGpuData getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }
}
