// Stand-in for the game's com.mojang.renderpearl.api.commands.RenderPass.
package com.mojang.renderpearl.api.commands;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;

/** A recorded draw pass. */
public interface RenderPass {
    void setUniform(String name, GpuBufferSlice buffer);

    /** Clips drawing to a window-pixel rectangle (origin bottom left). */
    void enableScissor(int x, int y, int width, int height);
}
