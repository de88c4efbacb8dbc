/*
 * Turns block component NBT into collision boxes and decides, from a block's archetype tag,
 * whether it uses the base factory. The public decode pulls the collision_box and transformation
 * compounds, wraps the latter in a NativeBlockTransform and hands both to the package-level
 * decode. That method clamps each supplied box in pixel units and maps it through transform.box
 * into the result list.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.model.CustomBlockVisual;

public final class NativeBlockCollision {

    /**
     * Archetype type names for which usesBaseFactory returns false.
     */
    private static final Set<String> ARCHETYPES = Set.of(
        "double_sapling_block", "shelf_block", "bush_block", "wall_foliage_block", "hanging_sign_block",
        "farm_block", "slab_block", "leaves_block", "door_block", "log_block", "button_block", "carpet_block",
        "stripped_log_block", "mushroom_block", "crop_block", "dirt_block", "path_block", "fence_block",
        "fence_gate_block", "flower_bed_block", "planks_block", "pressure_plate_block", "pumpkin_block",
        "sapling_block", "sign_block", "stair_block", "trapdoor_block", "wall_sign_block"
    );

    private NativeBlockCollision() {
    }

    /**
     * Any missing or wrongly typed step in vanilla_block_data, block_archetype or type yields
     * true, so blocks without archetype data count as base-factory blocks.
     */
    public static boolean usesBaseFactory(final CompoundTag properties) {
        if (!(properties.get("vanilla_block_data") instanceof CompoundTag vanilla)
            || !(vanilla.get("block_archetype") instanceof CompoundTag archetype)
            || !(archetype.get("type") instanceof StringTag type)) {
            return true;
        }
        return !ARCHETYPES.contains(type.getValue());
    }

    /**
     * A missing or non-compound entry becomes null here; a null transformation is still passed to
     * the NativeBlockTransform constructor.
     */
    public static List<CustomBlockVisual.Box> decode(final CompoundTag components) {
        return decode(
            component(components, "minecraft:collision_box"),
            new NativeBlockTransform(component(components, "minecraft:transformation"))
        );
    }

    static List<CustomBlockVisual.Box> decode(final CompoundTag component, final NativeBlockTransform transform) {
        // No collision component at all means a full unit cube, returned without applying the
        // transform.
        if (component == null) {
            return List.of(new CustomBlockVisual.Box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
        }
        // A missing, non-byte or zero enabled flag disables collision entirely.
        if (!(component.get("enabled") instanceof ByteTag enabled) || enabled.asByte() == 0) {
            return List.of();
        }

        final List<double[]> bounds = new ArrayList<>();
        // Boxes are in pixels; entries that are not compounds are skipped, and Y may reach 24
        // while X and Z stop at 16.
        if (component.get("boxes") instanceof ListTag<?> supplied) {
            for (final Tag tag : supplied) {
                if (!(tag instanceof CompoundTag box)) {
                    continue;
                }
                bounds.add(new double[] {
                    coordinate(box, "minX", 16.0F),
                    coordinate(box, "minY", 24.0F),
                    coordinate(box, "minZ", 16.0F),
                    coordinate(box, "maxX", 16.0F),
                    coordinate(box, "maxY", 24.0F),
                    coordinate(box, "maxZ", 16.0F)
                });
            }
        }
        // An enabled component with no usable boxes falls back to a full 16-pixel cube, which,
        // unlike the null case, does go through the transform.
        if (bounds.isEmpty()) {
            bounds.add(new double[] {0.0, 0.0, 0.0, 16.0, 16.0, 16.0});
        }

        final List<CustomBlockVisual.Box> result = new ArrayList<>();
        for (final double[] box : bounds) {
            result.add(transform.box(box));
        }
        return List.copyOf(result);
    }

    private static CompoundTag component(final CompoundTag components, final String key) {
        return components.get(key) instanceof CompoundTag tag ? tag : null;
    }

    /**
     * A missing or non-float key reads as 0, and the value is clamped to [0, maximum], e.g. maxY
     * 30 becomes 24 and minX -2 becomes 0; NaN fails both comparisons and also becomes 0.
     */
    private static float coordinate(final CompoundTag box, final String key, final float maximum) {
        final float value = box.get(key) instanceof FloatTag number ? number.asFloat() : 0.0F;
        return value > maximum ? maximum : value > 0.0F ? value : 0.0F;
    }

}
