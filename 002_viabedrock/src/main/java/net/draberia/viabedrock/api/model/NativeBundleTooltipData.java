/*
 * Holds bundle tooltip data: an identity, a count of viewable slots, up to 64 per-slot amounts and
 * optional display texts. It moves this data in and out of an NBT compound under versioned keys.
 * resolve builds it from a Bedrock item, its storage properties and a lookup of container
 * contents. toTag and fromTag round-trip it, and fromTag returns null instead of throwing on a bad
 * tag.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntArrayTag;
import com.viaversion.nbt.tag.IntTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;

import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemStorageProperties;

public record NativeBundleTooltipData(int identity, int viewableSlots, List<Integer> amounts, String primaryName, String emptyDescription) {

    public static final String TAG = "viabedrock:bundle_tooltip";
    public static final int VERSION = 1;

    public NativeBundleTooltipData(final int identity, final int viewableSlots, final List<Integer> amounts) {
        this(identity, viewableSlots, amounts, null, null);
    }

    public NativeBundleTooltipData(final int identity, final int viewableSlots, final List<Integer> amounts, final String primaryName, final String emptyDescription) {
        // The amounts are copied into an unmodifiable list before the checks, so later changes to
        // the caller's list cannot bypass the range rules.
        final List<Integer> source = List.copyOf(amounts);
        // viewableSlots must be positive, and each of at most 64 amounts must lie in 0..255.
        if (viewableSlots <= 0 || source.size() > 64 || source.stream().anyMatch(amount -> amount < 0 || amount > 255)) {
            throw new IllegalArgumentException("Unsupported native bundle tooltip contents");
        }
        this.identity = identity;
        this.viewableSlots = viewableSlots;
        this.amounts = source;
        this.primaryName = primaryName;
        this.emptyDescription = emptyDescription;
    }

    /**
     * Returns a new record with the same contents and replaced texts; passing null drops a text.
     */
    public NativeBundleTooltipData withPresentation(final String primaryName, final String emptyDescription) {
        return new NativeBundleTooltipData(this.identity, this.viewableSlots, this.amounts, primaryName, emptyDescription);
    }

    public CompoundTag toTag() {
        final CompoundTag tag = new CompoundTag();
        tag.putInt("version", VERSION);
        tag.putInt("identity", this.identity);
        tag.putInt("viewable_slots", this.viewableSlots);
        tag.put("amounts", new IntArrayTag(this.amounts.stream().mapToInt(Integer::intValue).toArray()));
        // Null texts are left out of the tag, and fromTag reads the absent keys back as null.
        if (this.primaryName != null) {
            tag.putString("primary_name", this.primaryName);
        }
        if (this.emptyDescription != null) {
            tag.putString("empty_description", this.emptyDescription);
        }
        return tag;
    }

    public static NativeBundleTooltipData fromTag(final CompoundTag tag) {
        // Any missing key, wrong tag type, other version or more than 64 amounts yields null. The
        // text keys are optional but must be strings when present.
        if (tag == null || !(tag.get("version") instanceof IntTag version) || version.asInt() != VERSION
            || !(tag.get("identity") instanceof IntTag identity) || !(tag.get("viewable_slots") instanceof IntTag viewable)
            || !(tag.get("amounts") instanceof IntArrayTag amounts) || amounts.getValue().length > 64
            || tag.contains("primary_name") && !(tag.get("primary_name") instanceof StringTag)
            || tag.contains("empty_description") && !(tag.get("empty_description") instanceof StringTag)) {
            return null;
        }
        // Values that pass the shape checks can still break the constructor's rules, for example
        // an amount of 300 or zero viewable slots. Those cases also become null.
        try {
            return new NativeBundleTooltipData(
                identity.asInt(),
                viewable.asInt(),
                Arrays.stream(amounts.getValue()).boxed().toList(),
                tag.get("primary_name") instanceof StringTag name ? name.getValue() : null,
                tag.get("empty_description") instanceof StringTag description ? description.getValue() : null
            );
        } catch (final IllegalArgumentException ignored) {
            return null;
        }
    }

    public static NativeBundleTooltipData resolve(final BedrockItem item, final ItemStorageProperties properties, final IntFunction<BedrockItem[]> contents) {
        final Integer identity = NativeItemStorageData.containerIdentity(item);
        // No tooltip is built for an empty item, a non-storage item, an item without positive
        // viewable slots, or an item without a container identity.
        if (item.isEmpty() || !properties.storage() || properties.viewableSlots() == null || properties.viewableSlots() <= 0 || identity == null) {
            return null;
        }
        final BedrockItem[] items = contents.apply(identity);
        if (items == null || items.length > 64) {
            return null;
        }
        // Empty entries count as 0, so the amounts keep one position for each slot of the contents
        // array.
        return new NativeBundleTooltipData(identity, properties.viewableSlots(), Arrays.stream(items).map(candidate -> candidate.isEmpty() ? 0 : candidate.amount()).toList());
    }

}
