/*
 * Holds the server's recipe list and the unlocked ids for one connection, and answers crafting
 * questions from them. These cover which recipe a crafting grid holds, how ingredients lay out on
 * a 2x2 or 3x3 grid, whether an output can be made and how many, and what preview to show.
 * Ingredient descriptors are resolved lazily through the connection's ItemRewriter registry and
 * cached per recipe object until the list is replaced. setRecipes, unlockRecipes and lockRecipes
 * each bump catalogRevision, so derived catalogs can tell when they are stale.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StoredObject;
import com.viaversion.viaversion.api.connection.UserConnection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.NativeRecipeCounter;
import net.draberia.viabedrock.api.model.container.NativeRecipeDescriptor;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.resourcepack.ui.NativeRecipeSearch;
import net.draberia.viabedrock.api.util.NativeSort;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemRegistry;
import net.draberia.viabedrock.protocol.model.PlayerRecipeContext;
import net.draberia.viabedrock.protocol.model.recipe.ItemDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeDescriptor;
import net.draberia.viabedrock.protocol.model.recipe.ItemRecipeKey;
import net.draberia.viabedrock.protocol.model.recipe.Recipe;
import net.draberia.viabedrock.protocol.model.recipe.ShapedRecipe;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

/**
 * The recipes the server sent and which of them are unlocked: grid matching, recipe book
 * availability, previews and the ingredient layouts used to place recipes. Every change of the
 * recipes or unlocks is a new catalog revision.
 */
public final class CraftingDataTracker extends StoredObject {

    /**
     * Immutable, and replaced as a whole by setRecipes.
     */
    private List<RecipeData> recipes = List.of();
    /**
     * Unique ids of unlocked recipes, consulted only when the recipesUnlock game rule is on.
     */
    private final Set<String> unlocked = new HashSet<>();
    /**
     * Keyed by recipe identity rather than equality, holding one resolved descriptor per
     * ingredient index; cleared whenever the recipe list changes.
     */
    private final Map<Recipe, List<NativeRecipeDescriptor>> descriptors = new IdentityHashMap<>();
    /**
     * Increases on every recipe or unlock call, even one that changes nothing, such as locking an
     * id that was never unlocked.
     */
    private long catalogRevision;

    public CraftingDataTracker(final UserConnection user) {
        super(user);
    }

    public void setRecipes(final List<RecipeData> recipes) {
        // List.copyOf takes a snapshot and rejects null entries.
        this.recipes = List.copyOf(recipes);
        // The old recipe objects are gone, so their cached descriptors are dropped along with
        // them.
        this.descriptors.clear();
        this.catalogRevision++;
    }

    /**
     * Unlocked recipes by unique id.
     */
    public void unlockRecipes(final Collection<String> ids, final boolean replace) {
        // With replace, earlier unlocks are dropped first; otherwise the ids are added to them.
        if (replace) this.unlocked.clear();
        this.unlocked.addAll(ids);
        this.catalogRevision++;
    }

    /**
     * Takes back unlocks by unique id.
     */
    public void lockRecipes(final Collection<String> ids) {
        this.unlocked.removeAll(ids);
        this.catalogRevision++;
    }

    public List<RecipeData> recipes() {
        return this.recipes;
    }

    public long catalogRevision() {
        return this.catalogRevision;
    }

    /**
     * With the recipesUnlock rule off every recipe counts as unlocked.
     */
    public boolean isRecipeUnlocked(final RecipeData data) {
        final GameRulesStorage rules = this.user().get(GameRulesStorage.class);
        // Without game rule storage, or when the rule holds anything other than Boolean.TRUE,
        // every recipe counts as unlocked.
        return rules == null || !Boolean.TRUE.equals(rules.getGameRule("recipesUnlock")) || this.unlocked.contains(data.recipe().getUniqueId());
    }

    public boolean isOutputUnlocked(final BedrockItem output, final List<String> tags) {
        return this.outputCandidates(output, tags).stream().anyMatch(this::isRecipeUnlocked);
    }

    /**
     * The recipe tags a container crafts with.
     */
    public List<String> recipeContexts(final Container container) {
        if (container instanceof FurnaceContainer) {
            // Furnace containers pick blast_furnace, smoker or furnace by type; every other
            // container crafts with crafting_table.
            return List.of(container.type() == ContainerType.BLAST_FURNACE ? "blast_furnace" : container.type() == ContainerType.SMOKER ? "smoker" : "furnace");
        }
        return List.of("crafting_table");
    }

    /**
     * Recipes with one of the tags, by priority.
     */
    public List<RecipeData> recipes(final List<String> tags) {
        // Filters by the recipe's tag, then orders by getPriority through NativeSort.
        return NativeSort.sorted(this.recipes.stream().filter(data -> tags.contains(data.recipe().getTag())).toList(), Comparator.comparingInt(RecipeData::priority));
    }

    public List<RecipeData> outputCandidates(final BedrockItem output, final List<String> tags) {
        final ItemRegistry registry = this.user().get(ItemRewriter.class).getItemRegistry();
        // Only a recipe's first result is compared, and recipes with no result are skipped.
        return this.recipes(tags).stream().filter(data -> !data.recipe().getResults().isEmpty() && registry.sameItem(data.recipe().getResults().getFirst(), output)).toList();
    }

    /**
     * The recipe the grid holds, with the amount each grid cell gives per craft; null if none.
     * Shaped recipes match at any position, mirrored too; shapeless ones in any order.
     */
    public RecipeMatch craftingMatch(final Container owner, final Container grid, final int offset, final int width) {
        // The grid is square: width 3 reads nine slots from offset onward, row by row.
        final BedrockItem[] cells = new BedrockItem[width * width];
        for (int index = 0; index < cells.length; index++) cells[index] = grid.getItem(offset + index);
        // The first recipe in priority order that fits wins.
        for (final RecipeData data : this.recipes(this.recipeContexts(owner))) {
            final int[] amounts = data.recipe() instanceof ShapedRecipe shaped ? this.matchShaped(shaped, cells, width) : this.matchShapeless(data.recipe(), cells);
            if (amounts != null) return new RecipeMatch(data, amounts);
        }
        return null;
    }

    private int[] matchShaped(final ShapedRecipe recipe, final BedrockItem[] cells, final int width) {
        final List<NativeRecipeDescriptor> ingredients = this.descriptors(recipe);
        // Every placement where the recipe fits is tried: a 2 by 1 recipe on a 3 by 3 grid has x
        // 0..1 and y 0..2, six positions, each tried plain and mirrored.
        for (int x = 0; x + recipe.getWidth() <= width; x++) {
            for (int y = 0; y + recipe.getHeight() <= width; y++) {
                for (final boolean mirrored : new boolean[]{false, true}) {
                    final int[] amounts = new int[cells.length];
                    boolean matches = true;
                    for (int cell = 0; cell < cells.length && matches; cell++) {
                        final int column = cell % width - x;
                        final int row = cell / width - y;
                        final boolean inside = column >= 0 && column < recipe.getWidth() && row >= 0 && row < recipe.getHeight();
                        // The ingredient index is row-major; mirroring reads the row from the
                        // right, so column 0 of a width-3 recipe takes ingredient 2.
                        final int ingredient = inside ? row * recipe.getWidth() + (mirrored ? recipe.getWidth() - 1 - column : column) : -1;
                        // Cells outside the recipe, or under an empty ingredient, must be empty.
                        if (ingredient < 0 || ingredients.get(ingredient).isEmpty(this.registry())) {
                            matches = cells[cell].isEmpty();
                        } else {
                            amounts[cell] = this.amount(recipe, ingredient);
                            // The stack must match and hold at least the per-craft amount.
                            matches = this.matches(recipe, ingredient, cells[cell]) && cells[cell].amount() >= amounts[cell];
                        }
                    }
                    // amounts stays zero for every cell outside the recipe.
                    if (matches) return amounts;
                }
            }
        }
        return null;
    }

    private int[] matchShapeless(final Recipe recipe, final BedrockItem[] cells) {
        final List<Integer> needed = new ArrayList<>();
        for (int ingredient = 0; ingredient < recipe.getIngredients().size(); ingredient++) {
            if (!this.descriptors(recipe).get(ingredient).isEmpty(this.registry())) needed.add(ingredient);
        }
        final List<Integer> filled = new ArrayList<>();
        for (int cell = 0; cell < cells.length; cell++) {
            if (!cells[cell].isEmpty()) filled.add(cell);
        }
        // There must be exactly one filled cell per non-empty ingredient, and a recipe with no
        // non-empty ingredient never matches.
        if (needed.isEmpty() || needed.size() != filled.size()) return null;
        final int[] amounts = new int[cells.length];
        return this.assign(recipe, cells, filled, 0, needed, new boolean[needed.size()], amounts) ? amounts : null;
    }

    /**
     * Gives every filled cell its own ingredient, backtracking over the choices.
     */
    private boolean assign(final Recipe recipe, final BedrockItem[] cells, final List<Integer> filled, final int index, final List<Integer> needed, final boolean[] used, final int[] amounts) {
        // Every filled cell has been given an ingredient.
        if (index == filled.size()) return true;
        final int cell = filled.get(index);
        for (int choice = 0; choice < needed.size(); choice++) {
            // Skips choices that are already taken, do not match, or need more than the stack
            // holds.
            if (used[choice] || !this.matches(recipe, needed.get(choice), cells[cell]) || cells[cell].amount() < this.amount(recipe, needed.get(choice))) continue;
            used[choice] = true;
            amounts[cell] = this.amount(recipe, needed.get(choice));
            if (this.assign(recipe, cells, filled, index + 1, needed, used, amounts)) return true;
            // Undoes the choice so the next one can be tried.
            used[choice] = false;
        }
        // Clears this cell's amount so a failed branch leaves no stale value behind.
        amounts[cell] = 0;
        return false;
    }

    /**
     * The ingredients laid out on a grid of the given width, shaped ones from its top left corner;
     * null where a cell stays empty. Null when the recipe does not fit the grid.
     */
    public List<Ingredient> placement(final RecipeData data, final int width) {
        final Recipe recipe = data.recipe();
        // Shapeless recipes take the grid's size, so their ingredients fill it row by row in
        // order.
        final int recipeWidth = recipe instanceof ShapedRecipe shaped ? shaped.getWidth() : width;
        final int recipeHeight = recipe instanceof ShapedRecipe shaped ? shaped.getHeight() : width;
        if (recipeWidth > width || recipeHeight > width) return null;
        final List<Ingredient> cells = new ArrayList<>();
        for (int index = 0; index < width * width; index++) cells.add(null);
        int next = 0;
        for (int ingredient = 0; ingredient < recipe.getIngredients().size(); ingredient++) {
            if (this.descriptors(recipe).get(ingredient).isEmpty(this.registry())) continue;
            // Shaped: ingredient 3 of a width-2 recipe on a 3-wide grid lands at row 1, column 1,
            // which is cell 4. Shapeless: the next free cell.
            final int cell = recipe instanceof ShapedRecipe ? ingredient / recipeWidth * width + ingredient % recipeWidth : next++;
            // A shapeless recipe with more ingredients than the grid has cells does not fit.
            if (cell >= cells.size()) return null;
            // Copied into an effectively final local so the lambda can use it.
            final int index = ingredient;
            cells.set(cell, new Ingredient(item -> this.matches(recipe, index, item), this.amount(recipe, index)));
        }
        return cells;
    }

    public NativeRecipeCounter.Recipe counterRecipe(final RecipeData data) {
        final Recipe recipe = data.recipe();
        // A live view: every call goes through the descriptor cache and the current registry.
        return new NativeRecipeCounter.Recipe() {
            @Override
            public int ingredientCount() {
                return recipe.getIngredients().size();
            }

            @Override
            public boolean emptyIngredient(final int ingredient) {
                return CraftingDataTracker.this.descriptors(recipe).get(ingredient).isEmpty(CraftingDataTracker.this.registry());
            }

            @Override
            public boolean matchesIngredient(final int ingredient, final BedrockItem item) {
                return CraftingDataTracker.this.matches(recipe, ingredient, item);
            }

            @Override
            public int ingredientAmount(final int ingredient) {
                return CraftingDataTracker.this.amount(recipe, ingredient);
            }
        };
    }

    /**
     * A recipe needs a crafting table when it is larger than the 2x2 grid.
     */
    public PlayerRecipeCandidate playerRecipeCandidate(final RecipeData data) {
        // Shaped recipes need a table when either dimension is past 2, shapeless ones when they
        // have more than four non-empty ingredients.
        final boolean large = data.recipe() instanceof ShapedRecipe shaped ? shaped.getWidth() > 2 || shaped.getHeight() > 2 : this.recipeIngredients(data).size() > 4;
        return new PlayerRecipeCandidate(large, this.counterRecipe(data));
    }

    /**
     * The ingredients that are not empty.
     */
    public List<ItemDescriptor> recipeIngredients(final RecipeData data) {
        final List<ItemDescriptor> ingredients = new ArrayList<>();
        for (int index = 0; index < data.recipe().getIngredients().size(); index++) {
            if (!this.descriptors(data.recipe()).get(index).isEmpty(this.registry())) ingredients.add(data.recipe().getIngredients().get(index));
        }
        return ingredients;
    }

    /**
     * The item descriptor an automatic craft names for an ingredient, given the stack that supplies it.
     */
    public ItemRecipeDescriptor craftDescriptor(final RecipeData data, final int ingredient, final ItemRecipeDescriptor source) {
        return this.descriptors(data.recipe()).get(ingredient).craftDescriptor(source, this.registry());
    }

    public int playerRecipeCategoryAvailability(final BedrockItem output, final BedrockItem selected, final PlayerRecipeContext context, final boolean filtering, final boolean includeCursor) {
        // Only unlocked recipes for this context's tags count.
        final List<RecipeData> candidates = this.outputCandidates(output, context.recipeTags(this)).stream().filter(this::isRecipeUnlocked).toList();
        final ItemRegistry registry = this.user().get(ItemRewriter.class).getItemRegistry();
        // The sources and the selected-item check are handed over as suppliers rather than
        // computed here.
        return NativeRecipeCounter.availability(!candidates.isEmpty(), context.workbench(), filtering,
            candidates.stream().map(data -> new NativeRecipeCounter.Candidate(data.priority(), this.playerRecipeCandidate(data).requiresCraftingTable(), this.counterRecipe(data))).toList(),
            () -> context.sources(includeCursor), this.descriptorHash(),
            () -> !selected.isEmpty() && registry.sameItem(selected, output));
    }

    /**
     * How many items of the output the sources can make.
     */
    public int playerRecipeOutputCount(final BedrockItem output, final PlayerRecipeContext context, final boolean includeCursor) {
        final List<NativeRecipeCounter.Production> productions = new ArrayList<>();
        for (final RecipeData data : this.outputCandidates(output, context.recipeTags(this))) {
            final PlayerRecipeCandidate candidate = this.playerRecipeCandidate(data);
            final int amount = data.recipe().getResults().getFirst().amount();
            // Skips locked recipes, table recipes when there is no workbench, and result amounts
            // outside 1 to 255.
            if (!this.isRecipeUnlocked(data) || candidate.requiresCraftingTable() && !context.workbench() || amount <= 0 || amount > 255) continue;
            productions.add(new NativeRecipeCounter.Production(new NativeRecipeCounter.Candidate(data.priority(), candidate.requiresCraftingTable(), candidate.recipe()), amount));
        }
        return NativeRecipeCounter.quantity(productions, context.sources(includeCursor), this.descriptorHash()).outputCount();
    }

    /**
     * What the grid shows for the best recipe of an output: the output in Java slot 0 and the
     * ingredients in the grid slots after it. Null without a recipe.
     */
    public RecipePreview playerRecipePreview(final BedrockItem output, final PlayerRecipeContext context) {
        final List<RecipeData> candidates = this.outputCandidates(output, context.recipeTags(this)).stream()
            .filter(data -> this.isRecipeUnlocked(data) && (context.workbench() || !this.playerRecipeCandidate(data).requiresCraftingTable())).toList();
        // select returns an index into candidates, negative when none is chosen; the preview's
        // sources never include the cursor stack.
        final int selected = NativeRecipeCounter.select(
            candidates.stream().map(data -> new NativeRecipeCounter.Candidate(data.priority(), this.playerRecipeCandidate(data).requiresCraftingTable(), this.counterRecipe(data))).toList(),
            context.workbench(), context.sources(false), this.descriptorHash());
        if (selected < 0) return null;
        final RecipeData data = candidates.get(selected);
        // The workbench grid is 3 wide, the inventory grid 2.
        final int width = context.workbench() ? 3 : 2;
        final List<Ingredient> cells = this.placement(data, width);
        if (cells == null) return null;
        final Map<Integer, BedrockItem> slots = new HashMap<>();
        slots.put(0, data.recipe().getResults().getFirst().copy());
        for (int cell = 0; cell < cells.size(); cell++) {
            if (cells.get(cell) == null) continue;
            // Reverses placement: on a 3-wide grid, cell 4 of a width-2 shaped recipe is row 1,
            // column 1, which is ingredient 3; shapeless cells go through ingredientAt.
            final int ingredient = data.recipe() instanceof ShapedRecipe shaped ? cell / width * shaped.getWidth() + cell % width : this.ingredientAt(data.recipe(), cells, cell);
            final NativeRecipeDescriptor.Preview preview = this.descriptors(data.recipe()).get(ingredient).preview(this.registry(), "", cells.get(cell).amount());
            if (preview != null) {
                // Metadata of Short.MAX_VALUE is shown as 0.
                final short metadata = preview.descriptor().metadata() == Short.MAX_VALUE ? 0 : preview.descriptor().metadata();
                // Slot 0 holds the output, so grid cell n is Java slot n + 1.
                slots.put(cell + 1, new BedrockItem(preview.descriptor().definition().id(), metadata, preview.amount()));
            }
        }
        return new RecipePreview(data, Map.copyOf(slots));
    }

    private int ingredientAt(final Recipe recipe, final List<Ingredient> cells, final int cell) {
        int filled = 0;
        // Counts the filled cells before this one; with cells 0, 1 and 3 filled, cell 3 gives 2,
        // so the third non-empty ingredient is returned.
        for (int index = 0; index < cell; index++) if (cells.get(index) != null) filled++;
        for (int ingredient = 0; ingredient < recipe.getIngredients().size(); ingredient++) {
            // Post-decrement: the test sees the count before it drops, so it reaches 0 exactly at
            // the wanted ingredient.
            if (!this.descriptors(recipe).get(ingredient).isEmpty(this.registry()) && filled-- == 0) return ingredient;
        }
        return -1;
    }

    public PlayerRecipeSearch playerRecipeSearch(final byte[] query) {
        return new PlayerRecipeSearch(query);
    }

    private boolean matches(final Recipe recipe, final int ingredient, final BedrockItem item) {
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        // Matching is delegated to the cached descriptor, with ItemRewriter turning the stack into
        // a recipe descriptor.
        return this.descriptors(recipe).get(ingredient).matchesSource(item, this.registry(), items::recipeDescriptor);
    }

    private int amount(final Recipe recipe, final int ingredient) {
        // An amount of 0 or less counts as 1.
        return Math.max(1, recipe.getIngredients().get(ingredient).amount());
    }

    private List<NativeRecipeDescriptor> descriptors(final Recipe recipe) {
        // Resolved once per recipe object, keeping ingredient order so the indexes line up with
        // getIngredients.
        return this.descriptors.computeIfAbsent(recipe, key -> key.getIngredients().stream().map(input -> NativeRecipeDescriptor.resolve(input, this::registry)).toList());
    }

    private ToIntFunction<BedrockItem> descriptorHash() {
        final ItemRewriter items = this.user().get(ItemRewriter.class);
        return item -> {
            final ItemRecipeKey key = items.recipeKey(item);
            // Stacks without a recipe key hash to 0.
            return key == null ? 0 : key.descriptorHash();
        };
    }

    private NativeRecipeDescriptor.Registry registry() {
        return this.user().get(ItemRewriter.class).recipeRegistry();
    }

    public record RecipeData(Recipe recipe, int networkId) {
        public int priority() {
            return this.recipe.getPriority();
        }
    }

    /**
     * id is the entry's index in its catalog.
     */
    public record CatalogEntry(int id, RecipeData data, boolean unlocked) {
    }

    /**
     * amounts holds per grid cell what one craft consumes there.
     */
    public record RecipeMatch(RecipeData data, int[] amounts) {
        public BedrockItem output() {
            // Returns a copy so callers cannot change the recipe's result; a recipe with no result
            // gives an empty item.
            return this.data.recipe().getResults().isEmpty() ? BedrockItem.empty() : this.data.recipe().getResults().getFirst().copy();
        }
    }

    /**
     * slots maps Java grid slots to the items shown there.
     */
    public record RecipePreview(RecipeData recipe, Map<Integer, BedrockItem> slots) {
    }

    public record PlayerRecipeCandidate(boolean requiresCraftingTable, NativeRecipeCounter.Recipe recipe) {
    }

    /**
     * One ingredient cell: which stacks fit and how many one craft takes.
     */
    public record Ingredient(Predicate<BedrockItem> matcher, int amount) {
        public boolean matches(final BedrockItem item) {
            return this.matcher.test(item);
        }
    }

    /**
     * The search tab: outputs whose name or description does not match the query count as missing.
     */
    public final class PlayerRecipeSearch {
        /**
         * Replaced as a whole by updateQuery, always in PLAYER_SUBSTRING mode.
         */
        private NativeRecipeSearch search;

        private PlayerRecipeSearch(final byte[] query) {
            this.updateQuery(query);
        }

        public void updateQuery(final byte[] query) {
            this.search = new NativeRecipeSearch(query, NativeRecipeSearch.Mode.PLAYER_SUBSTRING);
        }

        public int availability(final BedrockItem output, final BedrockItem selected, final PlayerRecipeContext context, final boolean filtering, final boolean includeCursor) {
            final ItemRewriter items = CraftingDataTracker.this.user().get(ItemRewriter.class);
            // The name and the description are handed over as suppliers of their UTF-8 bytes.
            if (!this.search.matches(() -> items.itemPrimaryName(output).getBytes(StandardCharsets.UTF_8), () -> items.itemSecondaryDescription(output).getBytes(StandardCharsets.UTF_8))) {
                // A non-matching output is answered without looking at any recipe.
                return 3;
            }
            return CraftingDataTracker.this.playerRecipeCategoryAvailability(output, selected, context, filtering, includeCursor);
        }
    }

}
