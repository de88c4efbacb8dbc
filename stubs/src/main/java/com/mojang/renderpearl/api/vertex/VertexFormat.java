// Stand-in for the game's com.mojang.renderpearl.api.vertex.VertexFormat.
package com.mojang.renderpearl.api.vertex;

import com.mojang.renderpearl.api.GpuFormat;

import java.util.ArrayList;
import java.util.List;

/** The attributes of one vertex buffer binding, in order. */
public record VertexFormat(int binding, List<VertexFormatElement> elements) {
    public static Builder builder(final int binding) {
        return new Builder(binding);
    }

    public List<VertexFormatElement> getElements() {
        return this.elements;
    }

    public static final class Builder {
        private final int binding;
        private final List<VertexFormatElement> elements = new ArrayList<>();

        private Builder(final int binding) {
            this.binding = binding;
        }

        public Builder addAttribute(final String name, final GpuFormat format) {
            this.elements.add(new VertexFormatElement(name, format));
            return this;
        }

        public VertexFormat build() {
            return new VertexFormat(this.binding, List.copyOf(this.elements));
        }
    }
}
