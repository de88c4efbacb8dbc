/*
 * Builds a fixed snapshot of the tracker's recipes for one tag, keeping only shapeless recipes
 * with exactly one ingredient and at least one result. Each kept recipe is numbered by its
 * position and records whether it was unlocked when the snapshot was taken. The snapshot also
 * remembers the tracker instance and its catalog revision, so callers can check current before
 * trusting ids from recipe.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.protocol.model.recipe.ShapelessRecipe;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;

/**
 * The cooking recipes of one furnace kind, numbered by position, as of one catalog revision.
 */
public final class CookingRecipeCatalog {

    private final CraftingDataTracker recipes;
    private final long revision;
    private final List<CraftingDataTracker.CatalogEntry> entries;

    private CookingRecipeCatalog(final CraftingDataTracker recipes, final long revision, final List<CraftingDataTracker.CatalogEntry> entries) {
        this.recipes = recipes;
        this.revision = revision;
        // The copy is unmodifiable, so the list handed out by entries cannot be changed by
        // callers.
        this.entries = List.copyOf(entries);
    }

    /**
     * The single-input recipes with the tag that give a result.
     */
    public static CookingRecipeCatalog create(final CraftingDataTracker recipes, final String tag) {
        final List<CraftingDataTracker.CatalogEntry> entries = new ArrayList<>();
        for (final CraftingDataTracker.RecipeData data : recipes.recipes(List.of(tag))) {
            if (data.recipe() instanceof ShapelessRecipe shapeless && !shapeless.getResults().isEmpty() && shapeless.getIngredients().size() == 1) {
                // The id is the list size before adding, so ids run 0, 1, 2 in list order even
                // when recipes are skipped, which lets recipe look entries up by index.
                entries.add(new CraftingDataTracker.CatalogEntry(entries.size(), data, recipes.isRecipeUnlocked(data)));
            }
        }
        return new CookingRecipeCatalog(recipes, recipes.catalogRevision(), entries);
    }

    public List<CraftingDataTracker.CatalogEntry> entries() {
        return this.entries;
    }

    /**
     * Null for an id the catalog does not have.
     */
    public CraftingDataTracker.CatalogEntry recipe(final int id) {
        return id >= 0 && id < this.entries.size() ? this.entries.get(id) : null;
    }

    /**
     * False once the recipes changed or belong to another connection state.
     */
    public boolean current(final CraftingDataTracker recipes) {
        // The tracker is compared by reference, so another tracker with an equal revision still
        // counts as changed.
        return recipes == this.recipes && recipes.catalogRevision() == this.revision;
    }

}
