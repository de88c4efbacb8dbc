/*
 * Controls per-draw tinting of native inventory items: opacity and a light multiplier derived from
 * UI node properties. from builds a style from a node, extract installs it on the graphics object
 * for the length of a callback, and apply rewrites a blit's packed color under the style. NORMAL
 * leaves blits untouched.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiItemStyle;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import net.minecraft.client.renderer.state.gui.BlitRenderState;
import net.draberia.viabedrock.api.resourcepack.ui.InventoryItemFilter;

public record NativeInventoryItemStyle(float opacity, float lightMultiplier) {
    public static final NativeInventoryItemStyle NORMAL = new NativeInventoryItemStyle(1F, 1F);

    /**
     * Opacity must be finite and within [0, 1]; the light multiplier is not checked here.
     */
    public NativeInventoryItemStyle {
        if (!Float.isFinite(opacity) || opacity < 0F || opacity > 1F) {
            throw new IllegalArgumentException("Invalid native item opacity");
        }
    }

    /**
     * The filter counts as on only for a JSON boolean true. The configured multiplier is moved
     * from Gson into ViaVersion's bundled Gson types for InventoryItemFilter; any value that is
     * not a boolean or number is passed as null.
     */
    static NativeInventoryItemStyle from(final NativeUiScene.Node node, final float opacity) {
        final JsonElement disabled = node.properties().get("disabled_filter_visible");
        final boolean filtered = disabled != null
                && disabled.isJsonPrimitive()
                && disabled.getAsJsonPrimitive().isBoolean()
                && disabled.getAsBoolean();
        final JsonElement configured = node.properties().get("filtered_light_multiplier");
        com.viaversion.viaversion.libs.gson.JsonElement value = null;
        if (configured != null && configured.isJsonPrimitive()) {
            final JsonPrimitive primitive = configured.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                value = new com.viaversion.viaversion.libs.gson.JsonPrimitive(primitive.getAsBoolean());
            } else if (primitive.isNumber()) {
                value = new com.viaversion.viaversion.libs.gson.JsonPrimitive(primitive.getAsNumber());
            }
        }
        return new NativeInventoryItemStyle(opacity, InventoryItemFilter.lightMultiplier(filtered, value));
    }

    public static void extract(
            final IBedrockGuiItemStyle graphics,
            final NativeInventoryItemStyle style,
            final Runnable extraction) {
        // The finally block restores the previous style even if extraction throws, so nested calls
        // unwind correctly.
        final NativeInventoryItemStyle previous = graphics.stackanvil$itemStyle();
        graphics.stackanvil$itemStyle(style);
        try {
            extraction.run();
        } finally {
            graphics.stackanvil$itemStyle(previous);
        }
    }

    public static BlitRenderState apply(final BlitRenderState original, final NativeInventoryItemStyle style) {
        // The NORMAL style returns the original state unchanged, with no allocation.
        if (style.equals(NORMAL)) {
            return original;
        }
        final int lit = InventoryItemFilter.color(original.color(), style.lightMultiplier);
        int color = 0;
        // All four 8-bit channels, alpha included, are scaled by opacity; a channel of 200 at
        // opacity 0.5 becomes 100, and results cannot exceed 255 because opacity is at most 1.
        for (int offset = 0; offset < 32; offset += 8) {
            color |= Math.round((lit >>> offset & 255) * style.opacity) << offset;
        }
        return new BlitRenderState(
                original.pipeline(),
                original.textureSetup(),
                original.pose(),
                original.x0(),
                original.y0(),
                original.x1(),
                original.y1(),
                original.u0(),
                original.u1(),
                original.v0(),
                original.v1(),
                color,
                original.scissorArea(),
                original.bounds());
    }
}
