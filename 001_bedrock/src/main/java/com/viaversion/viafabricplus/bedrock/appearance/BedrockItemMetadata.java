/*
 * Reads the Bedrock item fields stored under viabedrock keys in an item's custom NBT data into a
 * record, memoizing the result per CustomData instance. get is the entry point, and clear empties
 * the memo so the next get re-reads.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.collect.MapMaker;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.component.CustomData;
import net.draberia.viabedrock.protocol.model.ItemAnimationData;

public record BedrockItemMetadata(
    String identifier,
    ItemAnimationData animation,
    Boolean retainsAirUse,
    boolean releaseOnStop
) {
    private static final BedrockItemMetadata EMPTY = new BedrockItemMetadata(null, ItemAnimationData.EMPTY, null, false);
    /**
     * Guava weak keys compare by identity and let entries vanish once a CustomData is no longer
     * referenced elsewhere, so equal but distinct instances are read separately.
     */
    private static final Map<CustomData, BedrockItemMetadata> CACHE = new MapMaker().weakKeys().makeMap();

    public static BedrockItemMetadata get(final CustomData data) {
        return data == null ? EMPTY : CACHE.computeIfAbsent(data, BedrockItemMetadata::read);
    }

    private static BedrockItemMetadata read(final CustomData data) {
        // Absent fields stay null so later code can tell them apart: a negative use duration
        // counts as absent, non-string tag entries are dropped, and missing kinetic weapon fields
        // default to 0. Air use remains a tri-state Boolean, and release-on-stop defaults to
        // false.
        final CompoundTag tag = data.copyTag();
        return new BedrockItemMetadata(
            tag.getString("viabedrock:item_identifier").orElse(null),
            new ItemAnimationData(
                tag.getInt("viabedrock:item_use_duration").filter(value -> value >= 0).orElse(null),
                tag.getCompoundOrEmpty("viabedrock:item_animation").getListOrEmpty("tags").stream().flatMap(
                    value -> value.asString().stream()
                ).toList(),
                tag.getCompoundOrEmpty("viabedrock:item_animation").getInt("swing_duration_ticks").orElse(null),
                tag.getCompoundOrEmpty("viabedrock:item_animation").getCompound("kinetic_weapon").map(
                    value -> new ItemAnimationData.KineticWeapon(
                        value.getIntOr("delay", 0),
                        value.getIntOr("damage_duration", 0),
                        value.getIntOr("knockback_duration", 0),
                        value.getIntOr("dismount_duration", 0)
                    )
                ).orElse(null)
            ),
            tag.getBoolean("viabedrock:item_air_use").orElse(null),
            tag.getBoolean("viabedrock:item_use_release").orElse(false)
        );
    }

    public static void clear() {
        CACHE.clear();
    }
}
