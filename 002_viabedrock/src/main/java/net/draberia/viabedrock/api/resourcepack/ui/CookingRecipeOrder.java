/*
 * Each method returns a new sorted or filtered list of the recipes passed in, taking the sort keys
 * through the functions given. The recipe type itself is never inspected.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

/**
 * Orders of the cooking recipe book. Every sort is stable, so equal recipes keep their input
 * order.
 */
public final class CookingRecipeOrder {

    private CookingRecipeOrder() {
    }

    /**
     * Sorted by unique id.
     */
    public static <T> List<T> registryOrder(final List<T> recipes, final Function<T, String> uniqueId) {
        // Ids compare as plain strings, so "a10" comes before "a2", and uppercase before
        // lowercase.
        return recipes.stream().sorted(Comparator.comparing(uniqueId)).toList();
    }

    /**
     * Unlocked recipes first, then by priority, output name and unique id.
     */
    public static <T> List<T> bookOrder(final List<T> recipes, final Function<T, String> uniqueId, final Predicate<T> unlocked,
                                        final Function<T, String> outputName, final ToIntFunction<T> priority) {
        // Unlocked recipes get key 0 and sort ahead of locked ones, which get 1. Lower priority
        // values come first.
        return recipes.stream().sorted(Comparator.<T>comparingInt(recipe -> unlocked.test(recipe) ? 0 : 1)
                .thenComparingInt(priority)
                .thenComparing(outputName)
                .thenComparing(uniqueId)).toList();
    }

    /**
     * Evaluations follow the recipe availability: 0 or 1 craftable (0 while the craftable filter
     * is on), 2 partly supplied or selected, 3 missing. With filtering only craftable recipes
     * remain; otherwise craftable ones come first, then 2, then 3.
     */
    public static <T> List<T> visibleOrder(final List<T> recipes, final ToIntFunction<T> evaluation, final boolean filtering) {
        // Only evaluation 0 survives the filter, so a recipe evaluated 1 is dropped here.
        if (filtering) return recipes.stream().filter(recipe -> evaluation.applyAsInt(recipe) == 0).toList();
        // Raising 0 to 1 puts both craftable values under one key, so such recipes keep their
        // input order. Evaluations 0, 2, 1, 3 come out as the first, third, second and fourth
        // recipe.
        return recipes.stream().sorted(Comparator.comparingInt(recipe -> Math.max(1, evaluation.applyAsInt(recipe)))).toList();
    }

}
