/*
 * Packs one to seven pattern layers into a fixed-size std140 uniform block for native pattern
 * draws.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;
import java.util.List;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

/**
 * Uniform data for native pattern draws: the layer count, then every layer's color, then every
 * layer's UV offset and scale.
 */
public record BedrockActorPattern(List<BedrockActorPattern.Layer> layers)
        implements DynamicGpuDataStorage.DynamicGpuData {
    public static final int MAX_LAYERS = 7;
    /**
     * 16 bytes for the count vec4 plus 32 per layer slot (one color vec4 and one UV vec4), so 16 +
     * 7 × 32 = 240 bytes.
     */
    public static final int UNIFORM_SIZE = 16 + MAX_LAYERS * 32;

    public BedrockActorPattern {
        // The list is copied so later changes by the caller do not alter the data; fewer than one
        // or more than seven layers throw.
        layers = List.copyOf(layers);
        if (layers.isEmpty() || layers.size() > MAX_LAYERS) {
            throw new IllegalArgumentException(
                "Native pattern draws require one base and at most six patterns"
            );
        }
    }

    @Override
    public void write(final ByteBuffer buffer) {
        // The layer count goes in the first vec4's x component as a float; the other three
        // components are zero padding.
        final Std140Builder builder = Std140Builder.intoBuffer(buffer).putVec4(layers.size(), 0.0F, 0.0F, 0.0F);
        for (int i = 0; i < MAX_LAYERS; i++) {
            // Unused slots are written as all-zero layers so every write fills the full uniform
            // size.
            final Layer layer = i < layers.size() ? layers.get(i) : Layer.EMPTY;
            builder.putVec4(layer.red, layer.green, layer.blue, layer.alpha);
        }
        for (int i = 0; i < MAX_LAYERS; i++) {
            final Layer layer = i < layers.size() ? layers.get(i) : Layer.EMPTY;
            builder.putVec4(layer.offsetU, layer.offsetV, layer.scaleU, layer.scaleV);
        }
    }

    public record Layer(float red, float green, float blue, float alpha,
                        float offsetU, float offsetV, float scaleU, float scaleV) {
        private static final Layer EMPTY = new Layer(0, 0, 0, 0, 0, 0, 0, 0);
    }
}
