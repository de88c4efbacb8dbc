/*
 * Holds the state of one recipe browser: the search query, the filter flag, the selected output
 * and a creative-inventory catalog whose availability callback points back into this model. The
 * constructor sets things up in a fixed order. It checks the owner, copies the query, reads
 * category grouping, builds the search through reinstallPolicies, and only then builds the
 * catalog, because availability reads the search object. Almost every method first checks that the
 * owning context is still current and throws IllegalStateException if not. The exceptions are the
 * query, selectedOutput and collections getters, and updateQuery when the query has not changed.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.Arrays;
import java.util.Objects;

import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.AbilitiesIndex;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;

public final class PlayerRecipeModel {
    private final CraftingDataTracker recipes;
    private final PlayerRecipeContext owner;
    /**
     * Read once from the client player's Instabuild ability at construction, and never updated
     * afterwards.
     */
    private final boolean categoryGrouping;
    private final boolean includeCursor;
    private CreativeInventoryModel collections;
    private CraftingDataTracker.PlayerRecipeSearch search;
    private boolean filtering;
    /**
     * Copied on the way in and on the way out, so callers cannot change the stored bytes behind
     * the model's back.
     */
    private byte[] query;
    private BedrockItem selectedOutput = BedrockItem.empty();

    public PlayerRecipeModel(final ItemRewriter items, final CraftingDataTracker recipes, final Container owner, final boolean filtering, final boolean includeCursor, final byte[] query) {
        this(items, recipes, PlayerRecipeContext.forContainer(items.user(), owner), filtering, includeCursor, query);
    }

    public PlayerRecipeModel(final ItemRewriter items, final CraftingDataTracker recipes, final PlayerRecipeContext owner, final boolean filtering, final boolean includeCursor, final byte[] query) {
        Objects.requireNonNull(items);
        this.recipes = Objects.requireNonNull(recipes);
        this.owner = Objects.requireNonNull(owner);
        this.requireCurrentOwner();
        // A null query fails here with a NullPointerException, after the owner check has already
        // passed.
        this.query = query.clone();
        this.categoryGrouping = items.user().get(EntityTracker.class).getClientPlayer().abilities().getBooleanValue(AbilitiesIndex.Instabuild);
        this.includeCursor = includeCursor;
        // Must run before replaceCatalog, because building the catalog installs availability, and
        // availability reads this.search.
        this.reinstallPolicies(filtering);
        this.replaceCatalog(items);
    }

    public void replaceCatalog(final ItemRewriter items) {
        this.requireCurrentOwner();
        this.collections = items.creativeInventoryModel(this::availability);
    }

    /**
     * The SEARCH view asks the query-driven search object. Every other view asks the tracker's
     * category availability. Both are given the current selection, owner, filter flag and cursor
     * setting.
     */
    public int availability(final CreativeInventoryModel.View view, final BedrockItem output) {
        this.requireCurrentOwner();
        return view == CreativeInventoryModel.View.SEARCH
                ? this.search.availability(output, this.selectedOutput, this.owner, this.filtering, this.includeCursor)
                : this.recipes.playerRecipeCategoryAvailability(output, this.selectedOutput, this.owner, this.filtering, this.includeCursor);
    }

    public void reinstallPolicies(final boolean filtering) {
        this.requireCurrentOwner();
        this.filtering = filtering;
        // Builds a fresh search from the stored query, which replaces whatever state the previous
        // search object held.
        this.search = this.recipes.playerRecipeSearch(this.query);
    }

    public boolean tick(final int leftTab) {
        this.requireCurrentOwner();
        // Category grouping applies only when grouping is enabled and the tab is not the search
        // tab.
        return this.collections.tick(leftTab, this.categoryGrouping && leftTab != CreativeInventoryModel.View.SEARCH.leftTab(), this.filtering);
    }

    public void refresh(final CreativeInventoryModel.View view, final boolean resetExpansion) {
        this.requireCurrentOwner();
        this.collections.refresh(view, this.categoryGrouping && view != CreativeInventoryModel.View.SEARCH, this.filtering, resetExpansion);
    }

    public boolean updateQuery(final String query) {
        return this.updateQuery(NbtUtf8.encode(query));
    }

    public boolean updateQuery(final byte[] query) {
        Objects.requireNonNull(query);
        // An unchanged query returns false before the owner check, so it is a silent no-op even on
        // a retired opening.
        if (Arrays.equals(this.query, query)) {
            return false;
        }

        this.requireCurrentOwner();
        // The selection is cleared before the search view is refreshed, so the refreshed
        // availability no longer counts the old pick.
        this.selectedOutput = BedrockItem.empty();
        this.query = query.clone();
        this.search.updateQuery(this.query);
        this.refresh(CreativeInventoryModel.View.SEARCH, false);
        return true;
    }

    public byte[] query() {
        return this.query.clone();
    }

    public void selectOutput(final BedrockItem output) {
        this.requireCurrentOwner();
        this.selectedOutput = Objects.requireNonNull(output).copy();
    }

    public int outputCount(final BedrockItem output) {
        this.requireCurrentOwner();
        // Counts outputs without any selection or filter, using only the owner and the cursor
        // setting.
        return this.recipes.playerRecipeOutputCount(output, this.owner, this.includeCursor);
    }

    public BedrockItem selectedOutput() {
        return this.selectedOutput.copy();
    }

    public CreativeInventoryModel collections() {
        // Returns the live catalog object, with no owner check.
        return this.collections;
    }

    private void requireCurrentOwner() {
        this.owner.requireCurrent();
    }
}
