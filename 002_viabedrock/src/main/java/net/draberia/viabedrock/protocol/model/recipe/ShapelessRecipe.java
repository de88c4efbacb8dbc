/*
 * Holds a shapeless recipe; its constructor stores unmodifiable copies, so later changes to the
 * caller's lists do not reach it.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * A shapeless recipe. Furnace recipes take this form with a single ingredient.
 */
public record ShapelessRecipe(String uniqueId, List<ItemDescriptor> ingredients, List<BedrockItem> results, String tag, int priority) implements Recipe {

    public ShapelessRecipe {
        ingredients = List.copyOf(ingredients);
        results = List.copyOf(results);
    }

}
