/*
 * Holds a colour read from JSON, and either packs it into an ARGB int for drawing or blends it
 * towards another colour for animations.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * A JSON UI colour: channels from 0 to 1, given as [r, g, b] or [r, g, b, a]. A missing colour is
 * opaque white.
 */
public record NativeUiColor(float red, float green, float blue, float alpha) {
    public static NativeUiColor parse(final JsonElement value) {
        if (value == null || value.isJsonNull()) return new NativeUiColor(1.0F, 1.0F, 1.0F, 1.0F);
        if (!value.isJsonArray() || value.getAsJsonArray().size() < 3 || value.getAsJsonArray().size() > 4) {
            throw new IllegalArgumentException("Invalid native UI colour");
        }
        final JsonArray channels = value.getAsJsonArray();
        // A three-channel array leaves alpha at 1, so [1, 0, 0] is opaque red.
        final float[] result = {1.0F, 1.0F, 1.0F, 1.0F};
        for (int index = 0; index < channels.size(); index++) {
            result[index] = channels.get(index).getAsFloat();
            if (!Float.isFinite(result[index])) throw new IllegalArgumentException("Non-finite native UI colour");
        }
        return new NativeUiColor(result[0], result[1], result[2], result[3]);
    }

    /**
     * The colour's own alpha is multiplied by the given opacity; channels are clamped.
     */
    public int argb(final float opacity) {
        // Example: [1, 0.5, 0] at opacity 0.5 packs to 0x80FF8000, since 0.5 * 255 rounds to 128.
        return channel(this.alpha * opacity) << 24 | channel(this.red) << 16 | channel(this.green) << 8 | channel(this.blue);
    }

    /**
     * Channels are not clamped here; argb clamps them when packing, so a factor outside 0..1 still
     * packs to a valid colour.
     */
    public NativeUiColor interpolate(final NativeUiColor to, final float factor) {
        return new NativeUiColor(
            this.red + (to.red - this.red) * factor,
            this.green + (to.green - this.green) * factor,
            this.blue + (to.blue - this.blue) * factor,
            this.alpha + (to.alpha - this.alpha) * factor
        );
    }

    private static int channel(final float value) {
        return Math.clamp(Math.round(value * 255.0F), 0, 255);
    }
}
