/*
 * Filters candidate stacks for use as recipe ingredients.
 */
package net.draberia.viabedrock.api.model.container;

import com.viaversion.nbt.tag.NumberTag;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * Which stacks may serve as recipe ingredients.
 */
public final class RecipeIngredientMatcher {

    private RecipeIngredientMatcher() {
    }

    /**
     * A stack locked in its slot can't be consumed.
     */
    public static boolean eligible(final BedrockItem item) {
        // Null and empty stacks never qualify. Only a numeric minecraft:item_lock tag equal to 1
        // excludes an item; any other value or tag type leaves it eligible.
        return item != null && !item.isEmpty() && !(item.tag() != null && item.tag().get("minecraft:item_lock") instanceof NumberTag lock && lock.asInt() == 1);
    }

}
