// Stand-in for the game's com.mojang.renderpearl.api.vertex.VertexFormatElement.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

/** One named vertex attribute. */
public record VertexFormatElement(String name, GpuFormat format) {
}
