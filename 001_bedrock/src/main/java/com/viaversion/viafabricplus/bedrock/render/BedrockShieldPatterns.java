/*
 * Reads shield banner data that the Bedrock item metadata stored in custom data. It produces one
 * base layer plus up to six pattern layers, each holding a mask name and an RGB colour. Results
 * are cached per `CustomData`. `Appearance.draw` then resolves each layer against a
 * `BedrockShieldAtlas` to build a `BedrockActorPattern`, returning null if any mask is missing or
 * there are no layers.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.google.common.collect.MapMaker;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/// Decodes Bedrock banner-pattern item state into shield overlay layers.
final class BedrockShieldPatterns {
    /**
     * Guava's weak keys compare by identity, so equal but separate `CustomData` objects are cached
     * separately, and entries vanish once a key is no longer reachable.
     */
    private static final Map<CustomData, Appearance> CACHE = new MapMaker().weakKeys().makeMap();
    private static final Appearance PLAIN = new Appearance(List.of());
    /**
     * Maps short pattern codes to mask file names. The empty code maps to `base`.
     */
    static final Map<String, String> TEXTURES = Map.ofEntries(
            Map.entry("", "base"), Map.entry("bo", "border"),
            Map.entry("bri", "bricks"), Map.entry("mc", "circle"),
            Map.entry("cre", "creeper"), Map.entry("sku", "skull"),
            Map.entry("cr", "cross"), Map.entry("cbo", "curly_border"),
            Map.entry("ld", "diagonal_up_left"), Map.entry("rud", "diagonal_up_right"),
            Map.entry("lud", "diagonal_left"), Map.entry("rd", "diagonal_right"),
            Map.entry("flo", "flower"), Map.entry("gra", "gradient"),
            Map.entry("gru", "gradient_up"), Map.entry("hh", "half_horizontal"),
            Map.entry("hhb", "half_horizontal_bottom"), Map.entry("vh", "half_vertical"),
            Map.entry("vhr", "half_vertical_right"), Map.entry("ill", "illager"),
            Map.entry("moj", "mojang"), Map.entry("mr", "rhombus"),
            Map.entry("ss", "small_stripes"), Map.entry("bl", "square_bottom_left"),
            Map.entry("br", "square_bottom_right"), Map.entry("tl", "square_top_left"),
            Map.entry("tr", "square_top_right"), Map.entry("sc", "straight_cross"),
            Map.entry("bs", "stripe_bottom"), Map.entry("cs", "stripe_center"),
            Map.entry("dls", "stripe_downleft"), Map.entry("drs", "stripe_downright"),
            Map.entry("ls", "stripe_left"), Map.entry("ms", "stripe_middle"),
            Map.entry("rs", "stripe_right"), Map.entry("ts", "stripe_top"),
            Map.entry("bt", "triangle_bottom"), Map.entry("tt", "triangle_top"),
            Map.entry("bts", "triangles_bottom"), Map.entry("tts", "triangles_top"),
            Map.entry("pig", "piglin"), Map.entry("glb", "globe"),
            Map.entry("flw", "flow"), Map.entry("gus", "guster"));
    /**
     * Sixteen colours, indexed by a layer's colour value.
     */
    private static final int[] COLORS = {
            0x1D1D21, 0xB02E26, 0x5E7C16, 0x835432, 0x3C44AA, 0x8932B8,
            0x169C9C, 0x9D9D97, 0x474F52, 0xF38BAA, 0x80C71F, 0xFED83D,
            0x3AB3DA, 0xC74EBD, 0xF9801D, 0xF0F0F0
    };

    private BedrockShieldPatterns() {
    }

    static Appearance get(final ItemStack stack) {
        final CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // Anything that is not a shield gets the shared plain appearance, without touching the
        // cache.
        if (!"minecraft:shield".equals(BedrockItemMetadata.get(data).identifier())) return PLAIN;
        return CACHE.computeIfAbsent(data, value -> {
            // Only snapshot version 3 is decoded. Other versions cache the plain appearance.
            final CompoundTag snapshot = value.copyTag()
                    .getCompoundOrEmpty("viabedrock:item_stack");
            return snapshot.getIntOr("version", -1) == 3
                    ? read(snapshot.getCompoundOrEmpty("user_data")) : PLAIN;
        });
    }

    static Appearance read(final CompoundTag tag) {
        final ListTag patterns = tag.getListOrEmpty("Patterns");
        // With neither a base nor any patterns, the item stays plain.
        if (!tag.contains("Base") && patterns.isEmpty()) return PLAIN;
        final ArrayList<Layer> layers = new ArrayList<>();
        final int base = tag.getIntOr("Base", 0);
        // A missing base reads as 0, and -1 is mapped to colour index 15.
        layers.add(layer("base", base == -1 ? 15 : base));
        // Non-compound entries are skipped but still use up one of the six slots. For example,
        // seven entries with one bad entry at index 2 yield five pattern layers.
        for (int i = 0; i < Math.min(6, patterns.size()); i++) {
            if (patterns.get(i) instanceof CompoundTag pattern) {
                // An unknown pattern code falls back to the `base` mask, and a missing colour
                // reads as 0.
                layers.add(layer(TEXTURES.getOrDefault(pattern.getStringOr("Pattern", ""), "base"),
                        pattern.getIntOr("Color", 0)));
            }
        }
        return new Appearance(layers);
    }

    private static Layer layer(final String texture, final int value) {
        // Only the low byte counts, and any index of 16 or more uses entry 5. For example, -1
        // becomes 255 and therefore entry 5, while 256 becomes 0 and therefore entry 0.
        final int color = value & 0xFF;
        return new Layer(texture, COLORS[color < COLORS.length ? color : 5]);
    }

    static void clear() {
        CACHE.clear();
    }

    record Layer(String texture, int rgb) {
    }

    record Appearance(List<Layer> layers) {
        Appearance {
            // Makes an immutable copy, so later changes to the caller's list cannot reach the
            // cached appearance.
            layers = List.copyOf(layers);
        }

        boolean patterned() {
            return !layers.isEmpty();
        }

        /**
         * Each channel is divided by 255 and alpha is fixed at 1. For example, 0xF0F0F0 gives
         * about 0.941 per channel. One missing sprite voids the whole pattern.
         */
        BedrockActorPattern draw(final BedrockShieldAtlas atlas) {
            final ArrayList<BedrockActorPattern.Layer> result = new ArrayList<>();
            for (final Layer layer : layers) {
                final BedrockShieldAtlas.Uv uv = atlas.sprites().get(layer.texture);
                if (uv == null) return null;
                result.add(new BedrockActorPattern.Layer(
                        (layer.rgb >>> 16 & 0xFF) / 255.0F, (layer.rgb >>> 8 & 0xFF) / 255.0F,
                        (layer.rgb & 0xFF) / 255.0F, 1.0F, uv.offsetU(), uv.offsetV(),
                        uv.scaleU(), uv.scaleV()));
            }
            // A plain appearance has no layers and therefore draws as null.
            return result.isEmpty() ? null : new BedrockActorPattern(result);
        }
    }
}
