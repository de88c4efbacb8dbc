/*
 * Gives recipes one common shape. The get-prefixed defaults only forward to the record-style
 * accessors, so a record such as ShapedRecipe implements the accessors alone and callers can use
 * either name.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * A crafting-data recipe: its string id, station tag, priority, ingredients and results.
 */
public interface Recipe {

    String uniqueId();

    String tag();

    int priority();

    List<ItemDescriptor> ingredients();

    List<BedrockItem> results();

    default String getUniqueId() {
        return this.uniqueId();
    }

    default String getTag() {
        return this.tag();
    }

    default int getPriority() {
        return this.priority();
    }

    default List<ItemDescriptor> getIngredients() {
        return this.ingredients();
    }

    default List<BedrockItem> getResults() {
        return this.results();
    }

}
