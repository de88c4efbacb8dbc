/*
 * Darkens item colours: lightMultiplier turns a shading flag and an optional JSON setting into a
 * factor, and color applies that factor to each RGB channel.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

public final class InventoryItemFilter {

    private InventoryItemFilter() {
    }

    /**
     * Unshaded gives 1; a boolean gives 1 or 0, a number is used unclamped, and anything else
     * gives 0.25.
     */
    public static float lightMultiplier(final boolean shaded, final JsonElement shadedItemDarkness) {
        if (!shaded) {
            return 1F;
        }
        if (shadedItemDarkness == null || !shadedItemDarkness.isJsonPrimitive()) {
            return 0.25F;
        }
        final JsonPrimitive primitive = shadedItemDarkness.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean() ? 1F : 0F;
        }
        if (primitive.isNumber()) {
            return primitive.getAsFloat();
        }
        return 0.25F;
    }

    public static int color(final int argb, final float lightMultiplier) {
        int color = argb & 0xFF000000;
        for (int shift = 0; shift < 24; shift += 8) {
            final float value = ((argb >>> shift) & 0xFF) * lightMultiplier;
            // Truncates and clamps to 0..255, with NaN and huge products giving 0, while alpha is
            // kept; e.g. 0xFF804020 at 0.25 gives 0xFF201008.
            final int channel = Float.isNaN(value) || value >= Integer.MAX_VALUE ? 0 : Math.clamp((int) value, 0, 255);
            color |= channel << shift;
        }
        return color;
    }

}
