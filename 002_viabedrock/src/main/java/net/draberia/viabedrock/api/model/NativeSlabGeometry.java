/*
 * Maps a block state to a box geometry for slab blocks. A single slab gets a lower or an upper
 * half box, chosen by its vertical_half property, and a double slab gets a full box. The three
 * NativeBlockGeometry instances are built once when the class loads and are handed out from every
 * matching call, never created per call. Any identifier not in the two lists, and any single slab
 * without a known half, yields null. The class has only static members and a private constructor.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;

public final class NativeSlabGeometry {

    /**
     * Spans 0 to 0.5 in the minY and maxY arguments, the bottom half of the unit range; it is
     * shared by every bottom single slab.
     */
    private static final NativeBlockGeometry LOWER = geometry(0, 0.5F);
    /**
     * Spans 0.5 to 1, the top half; it is shared by every top single slab.
     */
    private static final NativeBlockGeometry UPPER = geometry(0.5F, 1);
    /**
     * Spans the whole 0 to 1 range and is returned for each identifier in the double slab list,
     * whatever its properties.
     */
    private static final NativeBlockGeometry DOUBLE = geometry(0, 1);

    private NativeSlabGeometry() {
    }

    /**
     * Matching is by exact, whole-string comparison of the namespaced identifier. An identifier
     * without the "minecraft:" prefix, with other letter case, or with another spelling matches
     * nothing and returns null. Callers receive the shared instances, not copies.
     */
    public static NativeBlockGeometry forState(final BlockState state) {
        return switch (state.namespacedIdentifier()) {
            // Single slabs need the vertical_half property to pick a half. A new slab block must
            // be added here by its full name, because there is no suffix or pattern test.
            case "minecraft:acacia_slab",
                 "minecraft:andesite_slab",
                 "minecraft:bamboo_mosaic_slab",
                 "minecraft:bamboo_slab",
                 "minecraft:birch_slab",
                 "minecraft:blackstone_slab",
                 "minecraft:brick_slab",
                 "minecraft:cherry_slab",
                 "minecraft:cinnabar_brick_slab",
                 "minecraft:cinnabar_slab",
                 "minecraft:cobbled_deepslate_slab",
                 "minecraft:cobblestone_slab",
                 "minecraft:crimson_slab",
                 "minecraft:cut_copper_slab",
                 "minecraft:cut_red_sandstone_slab",
                 "minecraft:cut_sandstone_slab",
                 "minecraft:dark_oak_slab",
                 "minecraft:dark_prismarine_slab",
                 "minecraft:deepslate_brick_slab",
                 "minecraft:deepslate_tile_slab",
                 "minecraft:diorite_slab",
                 "minecraft:end_stone_brick_slab",
                 "minecraft:exposed_cut_copper_slab",
                 "minecraft:granite_slab",
                 "minecraft:jungle_slab",
                 "minecraft:mangrove_slab",
                 "minecraft:mossy_cobblestone_slab",
                 "minecraft:mossy_stone_brick_slab",
                 "minecraft:mud_brick_slab",
                 "minecraft:nether_brick_slab",
                 "minecraft:normal_stone_slab",
                 "minecraft:oak_slab",
                 "minecraft:oxidized_cut_copper_slab",
                 "minecraft:pale_oak_slab",
                 "minecraft:petrified_oak_slab",
                 "minecraft:polished_andesite_slab",
                 "minecraft:polished_blackstone_brick_slab",
                 "minecraft:polished_blackstone_slab",
                 "minecraft:polished_cinnabar_slab",
                 "minecraft:polished_deepslate_slab",
                 "minecraft:polished_diorite_slab",
                 "minecraft:polished_granite_slab",
                 "minecraft:polished_sulfur_slab",
                 "minecraft:polished_tuff_slab",
                 "minecraft:poplar_slab",
                 "minecraft:prismarine_brick_slab",
                 "minecraft:prismarine_slab",
                 "minecraft:purpur_slab",
                 "minecraft:quartz_slab",
                 "minecraft:red_nether_brick_slab",
                 "minecraft:red_sandstone_slab",
                 "minecraft:resin_brick_slab",
                 "minecraft:sandstone_slab",
                 "minecraft:smooth_quartz_slab",
                 "minecraft:smooth_red_sandstone_slab",
                 "minecraft:smooth_sandstone_slab",
                 "minecraft:smooth_stone_slab",
                 "minecraft:spruce_slab",
                 "minecraft:stone_brick_slab",
                 "minecraft:sulfur_brick_slab",
                 "minecraft:sulfur_slab",
                 "minecraft:tuff_brick_slab",
                 "minecraft:tuff_slab",
                 "minecraft:warped_slab",
                 "minecraft:waxed_cut_copper_slab",
                 "minecraft:waxed_exposed_cut_copper_slab",
                 "minecraft:waxed_oxidized_cut_copper_slab",
                 "minecraft:waxed_weathered_cut_copper_slab",
                 "minecraft:weathered_cut_copper_slab" -> switch (state.properties().getOrDefault("minecraft:vertical_half", "")) {
                // "top" selects the upper box, 0.5 to 1.
                case "top" -> UPPER;
                // "bottom" selects the lower box, 0 to 0.5.
                case "bottom" -> LOWER;
                // A missing property becomes "" through getOrDefault and lands here, as does any
                // other value. Such a slab gets null rather than a guessed half.
                default -> null;
            };
            // The double slab names don't share one pattern. Most end in "_double_slab", but the
            // copper ones put "double_" before "cut_copper_slab", as in
            // "minecraft:double_cut_copper_slab". Deriving these names from the single slab list
            // by appending a suffix would therefore miss them, so both lists must be kept by hand.
            // Properties are not read for double slabs, since the full box fits any state.
            case "minecraft:acacia_double_slab",
                 "minecraft:andesite_double_slab",
                 "minecraft:bamboo_double_slab",
                 "minecraft:bamboo_mosaic_double_slab",
                 "minecraft:birch_double_slab",
                 "minecraft:blackstone_double_slab",
                 "minecraft:brick_double_slab",
                 "minecraft:cherry_double_slab",
                 "minecraft:cinnabar_brick_double_slab",
                 "minecraft:cinnabar_double_slab",
                 "minecraft:cobbled_deepslate_double_slab",
                 "minecraft:cobblestone_double_slab",
                 "minecraft:crimson_double_slab",
                 "minecraft:cut_red_sandstone_double_slab",
                 "minecraft:cut_sandstone_double_slab",
                 "minecraft:dark_oak_double_slab",
                 "minecraft:dark_prismarine_double_slab",
                 "minecraft:deepslate_brick_double_slab",
                 "minecraft:deepslate_tile_double_slab",
                 "minecraft:diorite_double_slab",
                 "minecraft:double_cut_copper_slab",
                 "minecraft:end_stone_brick_double_slab",
                 "minecraft:exposed_double_cut_copper_slab",
                 "minecraft:granite_double_slab",
                 "minecraft:jungle_double_slab",
                 "minecraft:mangrove_double_slab",
                 "minecraft:mossy_cobblestone_double_slab",
                 "minecraft:mossy_stone_brick_double_slab",
                 "minecraft:mud_brick_double_slab",
                 "minecraft:nether_brick_double_slab",
                 "minecraft:normal_stone_double_slab",
                 "minecraft:oak_double_slab",
                 "minecraft:oxidized_double_cut_copper_slab",
                 "minecraft:pale_oak_double_slab",
                 "minecraft:petrified_oak_double_slab",
                 "minecraft:polished_andesite_double_slab",
                 "minecraft:polished_blackstone_brick_double_slab",
                 "minecraft:polished_blackstone_double_slab",
                 "minecraft:polished_cinnabar_double_slab",
                 "minecraft:polished_deepslate_double_slab",
                 "minecraft:polished_diorite_double_slab",
                 "minecraft:polished_granite_double_slab",
                 "minecraft:polished_sulfur_double_slab",
                 "minecraft:polished_tuff_double_slab",
                 "minecraft:poplar_double_slab",
                 "minecraft:prismarine_brick_double_slab",
                 "minecraft:prismarine_double_slab",
                 "minecraft:purpur_double_slab",
                 "minecraft:quartz_double_slab",
                 "minecraft:red_nether_brick_double_slab",
                 "minecraft:red_sandstone_double_slab",
                 "minecraft:resin_brick_double_slab",
                 "minecraft:sandstone_double_slab",
                 "minecraft:smooth_quartz_double_slab",
                 "minecraft:smooth_red_sandstone_double_slab",
                 "minecraft:smooth_sandstone_double_slab",
                 "minecraft:smooth_stone_double_slab",
                 "minecraft:spruce_double_slab",
                 "minecraft:stone_brick_double_slab",
                 "minecraft:sulfur_brick_double_slab",
                 "minecraft:sulfur_double_slab",
                 "minecraft:tuff_brick_double_slab",
                 "minecraft:tuff_double_slab",
                 "minecraft:warped_double_slab",
                 "minecraft:waxed_double_cut_copper_slab",
                 "minecraft:waxed_exposed_double_cut_copper_slab",
                 "minecraft:waxed_oxidized_double_cut_copper_slab",
                 "minecraft:waxed_weathered_double_cut_copper_slab",
                 "minecraft:weathered_double_cut_copper_slab" -> DOUBLE;
            // Blocks outside both lists, including all non-slab blocks, get null.
            default -> null;
        };
    }

    /**
     * Builds one box spanning 0 to 1 on the first and third axes and minY to maxY on the second.
     * It is wrapped in an unmodifiable one-element list from List.of, with CustomBlockOffset.NONE
     * as the offset.
     */
    private static NativeBlockGeometry geometry(final float minY, final float maxY) {
        return new NativeBlockGeometry(List.of(new CustomBlockVisual.Box(0, minY, 0, 1, maxY, 1)), CustomBlockOffset.NONE);
    }

}
