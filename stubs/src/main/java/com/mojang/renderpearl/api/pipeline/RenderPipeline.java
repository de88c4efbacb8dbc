// Stand-in for the game's com.mojang.renderpearl.api.pipeline.RenderPipeline.
package com.mojang.renderpearl.api.pipeline;

import com.mojang.renderpearl.api.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** A full description of how something is drawn: shaders, defines, bindings, targets, depth and vertex layout. */
public final class RenderPipeline {
    private final Identifier location;
    private final Shaders shaders;
    private final ShaderDefines shaderDefines;
    private final List<BindGroupLayout> bindGroupLayouts;
    private final List<ColorTargetState> colorTargetStates;
    private final DepthStencilState depthStencilState;
    private final PolygonMode polygonMode;
    private final boolean cull;
    private final List<VertexFormat> vertexFormatBindings;
    private final PrimitiveTopology primitiveTopology;
    private final int pushConstantSize;

    private RenderPipeline(final Builder builder) {
        this.location = builder.location;
        this.shaders = builder.shaders;
        this.shaderDefines = builder.shaderDefines;
        this.bindGroupLayouts = List.copyOf(builder.bindGroupLayouts);
        this.colorTargetStates = List.copyOf(builder.colorTargetStates);
        this.depthStencilState = builder.depthStencilState;
        this.polygonMode = builder.polygonMode;
        this.cull = builder.cull;
        this.vertexFormatBindings = builder.vertexFormatBindings.stream().filter(format -> format != null).toList();
        this.primitiveTopology = builder.primitiveTopology;
        this.pushConstantSize = builder.pushConstantSize;
    }

    public static Builder builder(final Snippet... snippets) {
        final Builder builder = new Builder();
        for (final Snippet snippet : snippets) builder.withSnippet(snippet);
        return builder;
    }

    public Identifier getLocation() {
        return this.location;
    }

    public Shaders getShaders() {
        return this.shaders;
    }

    public ShaderDefines getShaderDefines() {
        return this.shaderDefines;
    }

    public List<BindGroupLayout> getBindGroupLayouts() {
        return this.bindGroupLayouts;
    }

    public List<ColorTargetState> getColorTargetStates() {
        return this.colorTargetStates;
    }

    public DepthStencilState getDepthStencilState() {
        return this.depthStencilState;
    }

    public PolygonMode getPolygonMode() {
        return this.polygonMode;
    }

    public boolean isCull() {
        return this.cull;
    }

    public List<VertexFormat> getVertexFormatBindings() {
        return this.vertexFormatBindings;
    }

    public PrimitiveTopology getPrimitiveTopology() {
        return this.primitiveTopology;
    }

    public int pushConstantSize() {
        return this.pushConstantSize;
    }

    @Override
    public String toString() {
        return String.valueOf(this.location);
    }

    /** The vertex and fragment shader locations. */
    public record Shaders(Identifier vertexShader, Identifier fragmentShader) {
    }

    /** Shared pipeline state that builders start from; empty parts leave the builder's value. */
    public record Snippet(Shaders shaders, Optional<ShaderDefines> shaderDefines, Optional<List<BindGroupLayout>> bindGroupLayouts,
                          ColorTargetState[] colorTargetStates, int colorTargetCount, Optional<DepthStencilState> depthStencilState,
                          Optional<PolygonMode> polygonMode, Optional<Boolean> cull, VertexFormat[] vertexFormatBindings,
                          Optional<PrimitiveTopology> primitiveTopology, int pushConstantSize) {
    }

    public static final class Builder {
        private Identifier location;
        private Shaders shaders = new Shaders(null, null);
        private ShaderDefines shaderDefines = ShaderDefines.EMPTY;
        private final List<BindGroupLayout> bindGroupLayouts = new ArrayList<>();
        private final List<ColorTargetState> colorTargetStates = new ArrayList<>(List.of(ColorTargetState.DEFAULT));
        private DepthStencilState depthStencilState;
        private PolygonMode polygonMode = PolygonMode.FILL;
        private boolean cull = true;
        private final List<VertexFormat> vertexFormatBindings = new ArrayList<>();
        private PrimitiveTopology primitiveTopology = PrimitiveTopology.TRIANGLES;
        private int pushConstantSize;

        private Builder() {
        }

        private void withSnippet(final Snippet snippet) {
            if (snippet.shaders() != null) this.shaders = snippet.shaders();
            snippet.shaderDefines().ifPresent(defines -> this.shaderDefines = defines);
            snippet.bindGroupLayouts().ifPresent(layouts -> {
                this.bindGroupLayouts.clear();
                this.bindGroupLayouts.addAll(layouts);
            });
            if (snippet.colorTargetStates() != null) {
                this.colorTargetStates.clear();
                this.colorTargetStates.addAll(Arrays.asList(snippet.colorTargetStates()).subList(0, snippet.colorTargetCount()));
            }
            snippet.depthStencilState().ifPresent(state -> this.depthStencilState = state);
            snippet.polygonMode().ifPresent(mode -> this.polygonMode = mode);
            snippet.cull().ifPresent(cull -> this.cull = cull);
            if (snippet.vertexFormatBindings() != null) {
                this.vertexFormatBindings.clear();
                this.vertexFormatBindings.addAll(Arrays.asList(snippet.vertexFormatBindings()));
            }
            snippet.primitiveTopology().ifPresent(topology -> this.primitiveTopology = topology);
            this.pushConstantSize = Math.max(this.pushConstantSize, snippet.pushConstantSize());
        }

        public Builder withLocation(final Identifier location) {
            this.location = location;
            return this;
        }

        public Builder withVertexShader(final Identifier shader) {
            this.shaders = new Shaders(shader, this.shaders.fragmentShader());
            return this;
        }

        public Builder withFragmentShader(final Identifier shader) {
            this.shaders = new Shaders(this.shaders.vertexShader(), shader);
            return this;
        }

        public Builder withShaderDefine(final String flag) {
            this.shaderDefines = this.shaderDefines.withFlag(flag);
            return this;
        }

        public Builder withBindGroupLayout(final BindGroupLayout layout) {
            this.bindGroupLayouts.add(layout);
            return this;
        }

        /** Sets the first colour target. */
        public Builder withColorTargetState(final ColorTargetState state) {
            if (this.colorTargetStates.isEmpty()) this.colorTargetStates.add(state);
            else this.colorTargetStates.set(0, state);
            return this;
        }

        public Builder withDepthStencilState(final Optional<DepthStencilState> state) {
            this.depthStencilState = state.orElse(null);
            return this;
        }

        public Builder withCull(final boolean cull) {
            this.cull = cull;
            return this;
        }

        public Builder withVertexBinding(final int binding, final VertexFormat format) {
            while (this.vertexFormatBindings.size() <= binding) this.vertexFormatBindings.add(null);
            this.vertexFormatBindings.set(binding, format);
            return this;
        }

        public Builder withPrimitiveTopology(final PrimitiveTopology topology) {
            this.primitiveTopology = topology;
            return this;
        }

        public Snippet buildSnippet() {
            return new Snippet(this.shaders, Optional.of(this.shaderDefines), Optional.of(List.copyOf(this.bindGroupLayouts)),
                this.colorTargetStates.toArray(ColorTargetState[]::new), this.colorTargetStates.size(), Optional.ofNullable(this.depthStencilState),
                Optional.of(this.polygonMode), Optional.of(this.cull), this.vertexFormatBindings.toArray(VertexFormat[]::new),
                Optional.of(this.primitiveTopology), this.pushConstantSize);
        }

        public RenderPipeline build() {
            if (this.location == null) throw new IllegalStateException("Missing location");
            return new RenderPipeline(this);
        }
    }
}
