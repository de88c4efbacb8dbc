/*
 * Turns a colour index from a native actor message into an opaque RGB tint and writes it to a GPU
 * uniform buffer as one vec4; `palette` builds the tint and `write` stores it.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;
import java.util.Optional;

import net.minecraft.client.renderer.DynamicGpuDataStorage;
import net.draberia.viabedrock.api.model.NativeActorMessage;

/** Bedrock's 16-slot colour palette as a tint uniform. */
public record BedrockActorTint(float red, float green, float blue, float alpha) implements DynamicGpuDataStorage.DynamicGpuData {
    /**
     * Four 4-byte floats, matching the single vec4 that `write` puts into the buffer.
     */
    public static final int UNIFORM_SIZE = 16;
    private static final int[] PALETTE = {0xffffff, 0xf9801d, 0xc74ebd, 0x3ab3da, 0xfed83d, 0x80c71f, 0xf38baa, 0x474f52,
                                          0x9d9d97, 0x169c9c, 0x8932b8, 0x3c44aa, 0x835432, 0x5e7c16, 0xb02e26, 0x1d1d21};

    public static Optional<BedrockActorTint> palette(NativeActorMessage.Colors colors) {
        // Null colours or an index of 16 or more give no tint.
        if (colors == null || colors.primary() >= PALETTE.length) return Optional.empty();
        final int c = PALETTE[colors.primary()];
        // Unpacks 8-bit channels into 0..1 floats, e.g. 0x123456 gives red 0x12/255, green
        // 0x34/255, blue 0x56/255, with alpha fixed at 1.
        return Optional.of(new BedrockActorTint(((c >>> 16) & 255) / 255F, ((c >>> 8) & 255) / 255F, (c & 255) / 255F, 1F));
    }

    @Override public void write(final ByteBuffer buffer) { Std140Builder.intoBuffer(buffer).putVec4(this.red, this.green, this.blue, this.alpha); }
}
