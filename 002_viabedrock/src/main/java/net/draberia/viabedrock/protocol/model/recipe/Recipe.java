package net.draberia.viabedrock.protocol.model.recipe;

import java.util.List;

import net.draberia.viabedrock.protocol.model.BedrockItem;

/**
 * A crafting-data recipe: its string id, station tag, priority, ingredients and results.
 */
public interface Recipe {

    String getUniqueId();

    String getTag();

    int getPriority();

    List<ItemDescriptor> getIngredients();

    List<BedrockItem> getResults();

}
