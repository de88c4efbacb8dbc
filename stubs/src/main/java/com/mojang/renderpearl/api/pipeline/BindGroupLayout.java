// Stand-in for the game's com.mojang.renderpearl.api.pipeline.BindGroupLayout.
package com.mojang.renderpearl.api.pipeline;

import java.util.ArrayList;
import java.util.List;

/** The named uniforms and samplers a pipeline binds together. */
public record BindGroupLayout(List<UniformDescription> uniforms) {
    public static Builder builder() {
        return new Builder();
    }

    public record UniformDescription(String name, UniformType type) {
    }

    public static final class Builder {
        private final List<UniformDescription> uniforms = new ArrayList<>();

        public Builder withUniform(final String name, final UniformType type) {
            this.uniforms.add(new UniformDescription(name, type));
            return this;
        }

        public BindGroupLayout build() {
            return new BindGroupLayout(List.copyOf(this.uniforms));
        }
    }
}
