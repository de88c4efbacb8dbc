/*
 * Supplies block friction, either as a fixed default chosen by block identifier or derived from a
 * custom block's friction component.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.FloatTag;

/// Vanilla defaults plus the explicit Bedrock block component for custom blocks.
public final class NativeBlockFriction {

    private NativeBlockFriction() {
    }

    public static float vanilla(final String identifier) {
        return switch (identifier) {
            case "minecraft:slime", "minecraft:honey_block" -> 0.8F;
            case "minecraft:ice", "minecraft:frosted_ice", "minecraft:packed_ice" -> 0.98F;
            case "minecraft:blue_ice" -> 0.989F;
            case "minecraft:air", "minecraft:unknown" -> 0.9F;
            default -> 0.6F;
        };
    }

    /**
     * Returns null when the component is absent, otherwise 1 minus its value. A value of 0.4 gives
     * 0.6, and a component with no float value gives 1.0.
     */
    public static Float explicit(final CompoundTag components) {
        if (components == null || !(components.get("minecraft:friction") instanceof final CompoundTag friction)) return null;
        return 1.0F - (friction.get("value") instanceof final FloatTag value ? value.asFloat() : 0.0F);
    }

}
