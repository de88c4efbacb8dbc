/*
 * Holds a shaped recipe whose ingredient list must fill its grid exactly, which the constructor
 * checks.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * A shaped recipe; its ingredients fill a width by height grid row by row.
 */
public record ShapedRecipe(String uniqueId, int width, int height, List<ItemDescriptor> ingredients, List<BedrockItem> results,
                           String tag, int priority) implements Recipe {

    public ShapedRecipe {
        // Example: width 3 and height 2 need exactly 6 ingredients; a list of 5 or 7, or a zero
        // dimension, throws.
        if (width < 1 || height < 1 || ingredients.size() != width * height) {
            throw new IllegalArgumentException("Shaped recipe ingredients do not fill its grid");
        }
        // The stored lists are unmodifiable copies, and List.copyOf throws on a null list or
        // element.
        ingredients = List.copyOf(ingredients);
        results = List.copyOf(results);
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

}
