/*
 * Describes an item's storage load as a modifier, a weight and a capacity, stored in NBT as a
 * versioned compound or computed by walking container contents. resolve starts a fresh Work budget
 * and path set, then recurses through nested containers using the caller's Source for properties,
 * contents by identity and stack maximums. The Work object is shared by the whole walk, so once
 * any branch marks it incomplete every enclosing level returns null.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

import java.util.HashSet;
import java.util.Set;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemStorageProperties;

public record NativeItemStorageData(int modifier, int weight, int capacity) {
    public static final String TAG = "viabedrock:item_storage";
    public static final int VERSION = 1;
    private static final int MAX_ITEMS = 4096;
    private static final int MAX_DEPTH = 64;

    /**
     * Zero weight counts as not visible; a container without identity, or whose contents are all
     * empty, resolves to weight 0.
     */
    public boolean visible() {
        return this.weight != 0;
    }

    public CompoundTag toTag() {
        final CompoundTag compoundTag = new CompoundTag();
        compoundTag.putInt("version", VERSION);
        compoundTag.putInt("modifier", this.modifier);
        compoundTag.putInt("weight", this.weight);
        compoundTag.putInt("capacity", this.capacity);
        return compoundTag;
    }

    /**
     * Returns null unless all four entries are IntTags and the version equals VERSION, so a tag in
     * any other version is ignored rather than misread.
     */
    public static NativeItemStorageData fromTag(final CompoundTag tag) {
        return tag != null
                && tag.get("version") instanceof IntTag version
                && version.asInt() == VERSION
                && tag.get("modifier") instanceof IntTag modifier
                && tag.get("weight") instanceof IntTag weight
                && tag.get("capacity") instanceof IntTag capacity
                ? new NativeItemStorageData(modifier.asInt(), weight.asInt(), capacity.asInt()) : null;
    }

    public static NativeItemStorageData resolve(final BedrockItem item, final Source source) {
        final Work work = new Work();
        return resolve(item, source, work, 0, new HashSet<>());
    }

    /**
     * Three outcomes: null when the tag lacks bundle_id, 0 when bundle_id exists but is not an
     * IntTag, otherwise its int value.
     */
    public static Integer containerIdentity(final BedrockItem item) {
        final CompoundTag tag = item.tag();
        return tag != null && tag.contains("bundle_id")
                ? tag.get("bundle_id") instanceof IntTag id ? id.asInt() : 0 : null;
    }

    private static NativeItemStorageData resolve(final BedrockItem item, final Source source, final Work work, final int depth, final Set<Integer> path) {
        // The counter is incremented before the check, so the 4097th item visited across the whole
        // walk, or any item deeper than 64 levels, abandons the walk.
        if (++work.items > MAX_ITEMS || depth > MAX_DEPTH) {
            work.incomplete = true;
            return null;
        }

        final ItemStorageProperties properties = source.properties(item);
        if (item.isEmpty() || properties == null || !properties.complete()) {
            return null;
        }

        final CompoundTag tag = item.tag();
        // A nonzero bundle_weight tag skips the walk; it holds the total including the modifier,
        // so a cached 10 with modifier 4 yields weight 6.
        if (tag != null && tag.get("bundle_weight") instanceof IntTag cached && cached.asInt() != 0) {
            return new NativeItemStorageData(properties.modifier(), cached.asInt() - properties.modifier(), properties.capacity());
        }

        final Integer identity = containerIdentity(item);
        if (identity == null) {
            return new NativeItemStorageData(properties.modifier(), 0, properties.capacity());
        }
        if (!path.add(identity)) {
            work.incomplete = true; // The container is already being resolved further up (cycle)
            return null;
        }

        // The finally block removes the identity again, so one container reached through two
        // sibling branches is not mistaken for a cycle.
        try {
            final BedrockItem[] contents = source.contents(identity);
            if (contents == null) {
                return null;
            }

            int weight = 0;
            for (final BedrockItem content : contents) {
                if (content.isEmpty()) {
                    continue;
                }

                final NativeItemStorageData nested = resolve(content, source, work, depth + 1, path);
                // Checked after each child so that a budget, depth or cycle failure anywhere below
                // discards the partial sum.
                if (work.incomplete) {
                    return null;
                }
                if (nested != null) {
                    weight += nested.modifier + nested.weight;
                } else {
                    // Reached for items without complete storage properties and for nested
                    // containers whose contents came back null. The maximum must lie in 1..255,
                    // and integer division applies: a maximum of 16 gives 4 per item, 64 gives 1
                    // and 100 gives 0.
                    final int maximum = source.maximum(content);
                    if (maximum <= 0 || maximum > 0xFF) {
                        work.incomplete = true;
                        return null;
                    }
                    // Each item weighs in inverse proportion to its maximum stack size
                    weight += content.amount() * (64 / maximum);
                }
            }

            return new NativeItemStorageData(properties.modifier(), weight, properties.capacity());
        } finally {
            path.remove(identity);
        }
    }

    /**
     * Callbacks for the walk: storage properties of an item (null ends resolution for that item),
     * contents of a container by identity (null leaves it unresolved) and an item's maximum stack
     * size.
     */
    public interface Source {
        ItemStorageProperties properties(BedrockItem item);

        BedrockItem[] contents(int identity);

        int maximum(BedrockItem item);
    }

    /**
     * Per-walk state: how many items have been visited and whether the walk must be abandoned.
     */
    private static final class Work {
        private int items;
        private boolean incomplete;
    }
}
