/*
 * Packs the parameters of the enchantment glint into a 64-byte uniform block. `sample` derives two
 * scrolling texture offsets from the frame time and a speed, and scales a fixed color by a
 * strength. `write` lays the fourteen values out as four std140 `vec4`s, padding the scale row
 * with zeros.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.mojang.blaze3d.buffers.Std140Builder;

import java.nio.ByteBuffer;

import net.minecraft.client.renderer.DynamicGpuDataStorage;

public record BedrockActorGlint(
    float firstOffset,
    float secondOffset,
    float firstAngle,
    float secondAngle,
    float scaleU,
    float scaleV,
    float red,
    float green,
    float blue,
    float alpha,
    float tileRed,
    float tileGreen,
    float tileBlue,
    float tileAlpha
) implements DynamicGpuDataStorage.DynamicGpuData {
    /**
     * Four `vec4`s of four 4-byte floats each, which matches what `write` emits.
     */
    public static final int UNIFORM_SIZE = 64;

    /// Computes the glint uniforms for the given frame time. The two offsets
    /// scroll with periods of 1375 and 3750 milliseconds, scaled by `speed`;
    /// the color is scaled by `strength`.
    public static BedrockActorGlint sample(
        final float frameTimeSeconds,
        final float speed,
        final float strength,
        final float scaleU,
        final float scaleV,
        final float tileRed,
        final float tileGreen,
        final float tileBlue,
        final float tileAlpha
    ) {
        // The milliseconds are truncated to an int, multiplied by `speed`, and truncated again. At
        // 2.5 s with speed 1, time = 2500. The first offset is then 2500 % 1375 = 1125, divided by
        // -1375 to give about -0.818, and divided by `scaleU`. The second offset is 2500 / 3750,
        // about 0.667, also divided by `scaleU`.
        final int time = integer(integer(frameTimeSeconds * 1000F) * speed);
        return new BedrockActorGlint(
            time % 1375 / -1375F / scaleU,
            time % 3750 / 3750F / scaleU,
            // -20 and 80 degrees in radians
            -0.34906584F,
            1.3962634F,
            scaleU,
            scaleV,
            0.38F * strength,
            0.19F * strength,
            0.608F * strength,
            1F,
            tileRed,
            tileGreen,
            tileBlue,
            tileAlpha
        );
    }

    /// Converts like the native float-to-int instruction: non-finite and
    /// out-of-range values become `Integer.MIN_VALUE`.
    private static int integer(final float value) {
        return Float.isFinite(value) && value < Integer.MAX_VALUE && value >= Integer.MIN_VALUE
            ? (int) value
            : Integer.MIN_VALUE;
    }

    @Override
    public void write(final ByteBuffer buffer) {
        // The field order here fixes the uniform layout: offsets and angles, then scale, then
        // color, then tile color.
        Std140Builder.intoBuffer(buffer)
            .putVec4(this.firstOffset, this.secondOffset, this.firstAngle, this.secondAngle)
            .putVec4(this.scaleU, this.scaleV, 0F, 0F)
            .putVec4(this.red, this.green, this.blue, this.alpha)
            .putVec4(this.tileRed, this.tileGreen, this.tileBlue, this.tileAlpha);
    }
}
