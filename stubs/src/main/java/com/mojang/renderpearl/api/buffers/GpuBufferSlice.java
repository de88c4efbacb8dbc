// Stand-in for the game's com.mojang.renderpearl.api.buffers.GpuBufferSlice.
package com.mojang.renderpearl.api.buffers;

/** A range of a GPU buffer. */
public record GpuBufferSlice(long offset, long length) {
}
