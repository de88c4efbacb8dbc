/*
 * Collects the flags the cooking recipe book sorts items by, from component or legacy item data,
 * and maps them to a Category. Each with-method returns a new record only when something changed.
 * Once the food flag is true it stays true.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;

import java.util.function.Function;

/**
 * What the cooking recipe book needs of an item: whether it is food, the block it places (null
 * for none) and whether a block placer component makes it place one.
 */
public record ItemCookingProperties(boolean food, String blockIdentifier, boolean placesBlock) {

    /**
     * Sorts as ITEMS until data marks the item as food or as placing a block.
     */
    public static final ItemCookingProperties NONE = new ItemCookingProperties(false, null, false);

    /**
     * A minecraft:food component makes the item food. A minecraft:block_placer places its
     * "block", or the item's own identifier when it names none, as the block resolver gives it.
     */
    public ItemCookingProperties withComponentItemData(final CompoundTag components, final String identifier, final Function<String, String> block) {
        final boolean food = this.food || components.get("minecraft:food") instanceof CompoundTag;
        // placesBlock becomes true whenever the component exists, even when the resolver returns
        // null and the earlier block identifier stays.
        if (components.get("minecraft:block_placer") instanceof final CompoundTag placer) {
            final String name = placer.get("block") instanceof final StringTag value && !value.getValue().isEmpty() ? value.getValue() : identifier;
            final String resolved = block.apply(name);
            return new ItemCookingProperties(food, resolved != null ? resolved : this.blockIdentifier, true);
        }
        // Getting here with food different from this.food means food has just turned true, so a
        // new record sets it; otherwise the same instance comes back.
        return food == this.food ? this : new ItemCookingProperties(true, this.blockIdentifier, this.placesBlock);
    }

    /**
     * Legacy items only take the food flag from component data.
     */
    public ItemCookingProperties withLegacyItemData(final CompoundTag components, final Function<String, String> block) {
        // Only food going from absent to present makes a new record; legacy data never touches the
        // block fields.
        return this.food || !(components.get("minecraft:food") instanceof CompoundTag) ? this : new ItemCookingProperties(true, this.blockIdentifier, this.placesBlock);
    }

    /**
     * Food comes first, then anything that places a block.
     */
    public Category category() {
        // Example: a food item that also places a block is FOOD, a non-food item with placesBlock
        // true but a null identifier is BLOCKS, and anything else is ITEMS.
        if (this.food) return Category.FOOD;
        return this.blockIdentifier != null || this.placesBlock ? Category.BLOCKS : Category.ITEMS;
    }

    public enum Category {
        FOOD,
        ITEMS,
        BLOCKS
    }

}
