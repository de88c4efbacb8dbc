/*
 * Holds a material's lighting settings, an ambient occlusion exponent and a face dimming flag,
 * which round-trip through JSON under KEY. It also provides static helpers for packed light and
 * bilinear shading that CustomBlockFaceLighting uses.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.libs.gson.JsonObject;

public record CustomBlockLighting(float ambientOcclusion, boolean faceDimming) {

    public static final String KEY = "viabedrock_lighting";

    public CustomBlockLighting {
        // The exponent must be finite and between 0 and 10.
        if (!Float.isFinite(ambientOcclusion) || ambientOcclusion < 0.0F || ambientOcclusion > 10.0F) {
            throw new IllegalArgumentException("Invalid material ambient occlusion exponent");
        }
    }

    public JsonObject json() {
        final JsonObject json = new JsonObject();
        json.addProperty("ambient_occlusion", this.ambientOcclusion);
        json.addProperty("face_dimming", this.faceDimming);
        return json;
    }

    public static CustomBlockLighting fromJson(final JsonObject json) {
        // Both fields must be present, one as a number and one as a boolean; anything else throws
        // before the constructor checks the exponent range.
        if (!json.has("ambient_occlusion") || !json.has("face_dimming")
                || !json.get("ambient_occlusion").isJsonPrimitive() || !json.getAsJsonPrimitive("ambient_occlusion").isNumber()
                || !json.get("face_dimming").isJsonPrimitive() || !json.getAsJsonPrimitive("face_dimming").isBoolean()) {
            throw new IllegalArgumentException("Invalid material lighting fields");
        }
        return new CustomBlockLighting(json.get("ambient_occlusion").getAsFloat(), json.get("face_dimming").getAsBoolean());
    }

    /**
     * Block light sits in bits 0-7 and sky light in bits 16-23; all other bits are dropped.
     * Example: 0x0A0003 and 0x020009 with two zeros give 0x0A0009.
     */
    public static int maximumLight(final int first, final int second, final int third, final int fourth) {
        final int block = Math.max(Math.max(first & 0xFF, second & 0xFF), Math.max(third & 0xFF, fourth & 0xFF));
        final int sky = Math.max(Math.max(first >>> 16 & 0xFF, second >>> 16 & 0xFF), Math.max(third >>> 16 & 0xFF, fourth >>> 16 & 0xFF));
        return block | sky << 16;
    }

    /**
     * Blends along inner first, then along outer. Example: corners 0, 1, 0, 1 at inner 0.25 give
     * 0.25 for any outer.
     */
    public static float interpolate(final float lowerLower, final float upperLower, final float lowerUpper, final float upperUpper, final float inner, final float outer) {
        final float inverseInner = 1.0F - inner;
        final float lower = lowerLower * inverseInner + upperLower * inner;
        final float upper = lowerUpper * inverseInner + upperUpper * inner;
        return lower * (1.0F - outer) + upper * outer;
    }

    /**
     * Multiplies the directional factor (when face dimming is on) by the ambient value raised to the
     * ambient occlusion exponent, clamped to [0, 1].
     */
    public float shade(final float ambient, final float directional) {
        // Example: ambient 0.5, exponent 2, dimming on with directional 0.8 gives 0.8 × 0.25 =
        // 0.2. With exponent 0 the power is 1, so only the directional factor remains.
        final float factor = (this.faceDimming ? directional : 1.0F) * (float) Math.pow(ambient, this.ambientOcclusion);
        return Math.clamp(factor, 0.0F, 1.0F);
    }

    /**
     * Scales each normal component by the directional factor chosen from its sign and returns the
     * length of the resulting vector.
     */
    public static float directional(final float nx, final float ny, final float nz, final float west, final float east, final float down, final float up, final float north, final float south) {
        // Example: normal (0.6, 0.8, 0) with east 0.6 and up 1 gives sqrt(0.36² + 0.8²), about
        // 0.877.
        final float x = nx * (nx < 0.0F ? west : east);
        final float y = ny * (ny < 0.0F ? down : up);
        final float z = nz * (nz < 0.0F ? north : south);
        return (float) Math.sqrt(x * x + y * y + z * z);
    }
}
