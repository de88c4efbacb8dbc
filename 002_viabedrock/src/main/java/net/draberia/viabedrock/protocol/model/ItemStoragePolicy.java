/*
 * Holds the parsed content of a minecraft:storage_item component: slot count, whether nesting is
 * allowed, and allowed and banned item descriptors as string-to-string maps. fromComponent parses
 * the compound, and any missing or wrongly typed part makes the whole result null instead of a
 * partial policy.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;
import com.viaversion.nbt.tag.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public record ItemStoragePolicy(int maxSlots, boolean allowNested, List<Map<String, String>> allowedItems, List<Map<String, String>> bannedItems) {
    /**
     * Each descriptor map and both lists become unmodifiable copies; Map.copyOf also rejects null
     * keys or values.
     */
    public ItemStoragePolicy {
        allowedItems = allowedItems.stream().map(Map::copyOf).toList();
        bannedItems = bannedItems.stream().map(Map::copyOf).toList();
    }

    public static ItemStoragePolicy fromComponent(final CompoundTag component) {
        // Both max_slots as an int tag and allow_nested_storage_items as a byte tag are required;
        // any nonzero byte means nesting is allowed.
        if (!(component.get("max_slots") instanceof final IntTag slots) ||
                !(component.get("allow_nested_storage_items") instanceof final ByteTag nested)) {
            return null;
        }

        final List<Map<String, String>> allowed = descriptors(component.get("allowed_items"));
        final List<Map<String, String>> banned = descriptors(component.get("banned_items"));
        return allowed != null && banned != null ? new ItemStoragePolicy(slots.asInt(), nested.asByte() != 0, allowed, banned) : null;
    }

    /**
     * A non-list input, including an absent field that comes in as null, a non-compound element or
     * any non-string field returns null for the whole list; an empty list gives an empty result.
     */
    private static List<Map<String, String>> descriptors(final Tag input) {
        if (!(input instanceof final ListTag<?> values)) return null;

        final List<Map<String, String>> result = new ArrayList<>(values.size());
        for (Tag value : values) {
            if (!(value instanceof final CompoundTag descriptor)) return null;

            final Map<String, String> fields = new HashMap<>();
            for (Map.Entry<String, Tag> field : descriptor.getValue().entrySet()) {
                if (!(field.getValue() instanceof final StringTag text)) return null;
                fields.put(field.getKey(), text.getValue());
            }
            result.add(fields);
        }
        return result;
    }
}
