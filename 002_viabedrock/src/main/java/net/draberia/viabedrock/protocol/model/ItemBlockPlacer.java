/*
 * Holds what an item places and folds a minecraft:block_placer component into it, returning a new
 * record each time. The block name is resolved through a function the caller passes in, and a
 * failed resolution keeps the earlier block and places flag.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.ByteTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.function.Function;

/**
 * The block an item places: block identifier (null for none), whether the item replaces the
 * block's own item, whether it places at all and whether placing is limited to use_on blocks.
 */
public record ItemBlockPlacer(String block, boolean replaceBlockItem, boolean places, boolean restricted) {

    /**
     * Starting point that withNetworkData builds on.
     */
    public static final ItemBlockPlacer NONE = new ItemBlockPlacer(null, false, false, false);

    /**
     * Reads a minecraft:block_placer component; a block the resolver does not know keeps the
     * earlier block.
     */
    public ItemBlockPlacer withNetworkData(final CompoundTag placer, final String identifier, final Function<String, String> resolve) {
        // A missing, non-string or empty "block" falls back to the item's own identifier.
        final String name = placer.get("block") instanceof final StringTag value && !value.getValue().isEmpty() ? value.getValue() : identifier;
        final String resolved = resolve.apply(name);
        // replaceBlockItem and restricted come from this component alone. block and places carry
        // over from the earlier record when resolving fails, and places never goes back from true
        // to false. restricted is true only for a non-empty use_on list.
        return new ItemBlockPlacer(
                resolved != null ? resolved : this.block,
                placer.get("replace_block_item") instanceof final ByteTag replace && replace.asByte() != 0,
                resolved != null || this.places,
                placer.get("use_on") instanceof final ListTag<?> useOn && !useOn.isEmpty()
        );
    }

}
