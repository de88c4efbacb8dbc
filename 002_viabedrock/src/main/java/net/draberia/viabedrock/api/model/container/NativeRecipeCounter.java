/*
 * Estimates how many times recipes can be crafted from a set of item containers, without modifying
 * them. count groups items by a caller-supplied descriptor hash and assigns each group to the
 * recipe ingredients it matches. It then repeats rounds of crafting until some required ingredient
 * runs out. availability, select and quantity all build on count: availability maps the counts of
 * prioritised candidates to a status code, select picks the best candidate index, and quantity
 * totals the outputs of several productions that share consumed inputs.
 */
package net.draberia.viabedrock.api.model.container;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.util.NativeSort;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.model.BedrockItem;

public final class NativeRecipeCounter {

    private NativeRecipeCounter() {
    }

    /**
     * Counts over all of the recipe's ingredient slots; the recipe needs at least one non-empty
     * ingredient, or an IllegalArgumentException is thrown.
     */
    public static Result count(final Recipe recipe, final List<Source> sources, final ToIntFunction<BedrockItem> descriptor) {
        return count(recipe, recipe.ingredientCount(), sources, descriptor);
    }

    private static Result count(
            final Recipe recipe,
            final int ingredients,
            final List<Source> sources,
            final ToIntFunction<BedrockItem> descriptor
    ) {
        // Items with the same descriptor hash share one Group, whose matching ingredients come
        // from the first such item seen. Groups matching nothing stay in lookup, so later items
        // with that hash skip the recipe check, but they gather no amount or locations.
        final var lookup = new HashMap<Integer, Group>();
        final var groups = new ArrayList<Group>();
        for (final var source : sources) {
            for (int index = 0; index < source.items.size(); index++) {
                final BedrockItem item = source.items.get(index);
                if (item.amount() == 0) continue;
                final int hash = descriptor.applyAsInt(item);
                var group = lookup.get(hash);
                if (group == null) {
                    group = new Group();
                    for (int ingredient = 0; ingredient < ingredients; ingredient++) {
                        if (recipe.matchesIngredient(ingredient, item)) {
                            group.ingredients.add(ingredient);
                        }
                    }
                    lookup.put(hash, group);
                    groups.add(group);
                }
                if (!group.ingredients.isEmpty()) {
                    group.amount += item.amount();
                    group.sources.add(new Location(source.collection, index));
                }
            }
        }

        // Groups matching the fewest ingredients come first, so specific items claim their
        // ingredients before flexible ones; ties go to the larger amount.
        final var ordered = NativeSort.sorted(
            groups,
            Comparator.<Group>comparingInt(group -> group.ingredients.size())
                .thenComparing((first, second) -> Integer.compare(second.amount, first.amount))
        );
        int total = 0;
        final var rounds = new ArrayList<List<IngredientCount>>();
        // Each round spreads the remaining group amounts over ingredients, counts the crafts that
        // fit and deducts them. The loop ends on the first round with zero crafts, and that round
        // is still recorded, so rounds is never empty.
        while (true) {
            final int[] amounts = new int[ingredients];
            final Group[] chosen = new Group[ingredients];
            final List<List<Location>> locations = new ArrayList<>(ingredients);
            for (int index = 0; index < ingredients; index++) {
                locations.add(new ArrayList<>());
            }
            for (final var group : ordered) {
                if (group.amount <= 0) continue;
                // A group only fills ingredients still at zero in this round. Its amount is split
                // evenly, with the remainder going to the earliest ones: 5 items over 2
                // ingredients give 3 and 2. A share of 0 leaves the ingredient open for a later
                // group, which then replaces chosen.
                final var capacity = group.ingredients.stream().filter(index -> amounts[index] == 0).toList();
                if (capacity.isEmpty()) continue;
                int each = group.amount / capacity.size();
                int extra = group.amount % capacity.size();
                for (final int ingredient : capacity) {
                    final int use = each + (extra > 0 ? 1 : 0);
                    if (extra > 0) {
                        extra--;
                    }
                    chosen[ingredient] = group;
                    amounts[ingredient] += use;
                    if (use != 0) {
                        locations.get(ingredient).addAll(group.sources);
                    }
                }
            }

            // The crafts for this round equal the smallest amount among non-empty ingredients;
            // empty ingredients are recorded in the round but never limit it.
            int crafts = Integer.MAX_VALUE;
            boolean required = false;
            final var round = new ArrayList<IngredientCount>(ingredients);
            for (int index = 0; index < ingredients; index++) {
                round.add(new IngredientCount(amounts[index], locations.get(index)));
                if (recipe.emptyIngredient(index)) continue;
                required = true;
                crafts = Math.min(crafts, amounts[index]);
            }
            if (!required) {
                throw new IllegalArgumentException("Native recipe counting requires a nonempty ingredient");
            }
            rounds.add(round);
            // Deducting only after a positive craft count ensures every non-empty ingredient has a
            // chosen group, and a group chosen for two ingredients loses crafts twice. E.g. 3
            // items for ingredient A and 5 for B give 3 crafts and leave 0 and 2; the next round
            // ends with a total of 3.
            if (crafts <= 0) break;
            total += crafts;
            for (int index = 0; index < ingredients; index++) {
                if (!recipe.emptyIngredient(index)) {
                    chosen[index].amount -= crafts;
                }
            }
        }
        return new Result(total, rounds);
    }

    /**
     * Returns 3 when the display recipe isn't visible or nothing matched. As soon as a candidate
     * can be crafted it returns 0 with the craftable filter active, else 1. It returns 2 when a
     * candidate has some required ingredient present or selectedDisplayRecipe reports true. The
     * sources supplier is called once per candidate counted.
     */
    public static int availability(
            final boolean visibleDisplayRecipe,
            final boolean anyAreaCraftingOpen,
            final boolean craftableFilterActive,
            final List<Candidate> candidates,
            final Supplier<List<Source>> sources,
            final ToIntFunction<BedrockItem> descriptor,
            final BooleanSupplier selectedDisplayRecipe
    ) {
        if (!visibleDisplayRecipe) return 3;
        boolean partial = false;
        // Candidates are tried in ascending priority. Table-only recipes are skipped unless area
        // crafting is open, and recipes without a non-empty ingredient are skipped, so count can't
        // throw here.
        for (final var candidate : NativeSort.sorted(candidates, Comparator.comparingInt(Candidate::priority))) {
            if (candidate.requiresCraftingTable && !anyAreaCraftingOpen) continue;
            final int ingredients = candidate.recipe.ingredientCount();
            if (!hasIngredient(candidate.recipe, ingredients)) continue;
            final var result = count(candidate.recipe, ingredients, sources.get(), descriptor);
            if (result.count > 0) {
                return craftableFilterActive ? 0 : 1;
            }
            // When no craft is possible, the first round still shows which ingredients were found,
            // since no deduction happened.
            final var round = result.rounds.getFirst();
            for (int index = 0; index < round.size(); index++) {
                if (!candidate.recipe.emptyIngredient(index) && round.get(index).amount > 0) {
                    partial = true;
                    break;
                }
            }
        }
        if (partial || selectedDisplayRecipe.getAsBoolean()) {
            return 2;
        }
        return 3;
    }

    /**
     * Returns the index of the candidate with the highest per-ingredient minimum when that minimum
     * is above zero. Otherwise it returns the one with the most matched required ingredients, or
     * -1 when no candidate qualifies. List order is kept, so through the strict comparisons the
     * earlier candidate wins ties.
     */
    public static int select(
            final List<Candidate> candidates,
            final boolean anyAreaCraftingOpen,
            final List<Source> sources,
            final ToIntFunction<BedrockItem> descriptor
    ) {
        int craftable = -1;
        int craftableMatches = -1;
        int partial = -1;
        int partialMatches = -1;
        for (int index = 0; index < candidates.size(); index++) {
            final var candidate = candidates.get(index);
            if (candidate.requiresCraftingTable && !anyAreaCraftingOpen) continue;
            final int ingredients = candidate.recipe.ingredientCount();
            if (!hasIngredient(candidate.recipe, ingredients)) continue;
            final var result = count(candidate.recipe, ingredients, sources, descriptor);
            final var round = result.rounds.getFirst();
            // minimum can't stay at MAX_VALUE, because hasIngredient guaranteed at least one
            // non-empty ingredient.
            int minimum = Integer.MAX_VALUE;
            int matched = 0;
            for (int ingredient = 0; ingredient < round.size(); ingredient++) {
                if (candidate.recipe.emptyIngredient(ingredient)) continue;
                minimum = Math.min(minimum, round.get(ingredient).amount);
                if (round.get(ingredient).amount > 0) {
                    matched++;
                }
            }
            if (minimum > craftableMatches) {
                craftableMatches = minimum;
                craftable = index;
            }
            if (matched > partialMatches) {
                partialMatches = matched;
                partial = index;
            }
        }
        return craftableMatches > 0 ? craftable : partial;
    }

    private static boolean hasIngredient(final Recipe recipe, final int ingredients) {
        for (int index = 0; index < ingredients; index++) {
            if (!recipe.emptyIngredient(index)) return true;
        }
        return false;
    }

    /**
     * Sums output and craft counts over productions in ascending candidate priority. Each
     * production is counted against the original sources, then capped by what earlier productions
     * left, tracked per descriptor hash. The candidate's crafting-table flag is not consulted
     * here.
     */
    public static Quantity quantity(
            final List<Production> productions,
            final List<Source> sources,
            final ToIntFunction<BedrockItem> descriptor
    ) {
        final var stacks = new HashMap<Location, BedrockItem>();
        final var remaining = new HashMap<Integer, Integer>();
        for (final var source : sources) {
            for (int index = 0; index < source.items.size(); index++) {
                final var item = source.items.get(index);
                stacks.put(new Location(source.collection, index), item);
                // Only non-empty items passing RecipeIngredientMatcher.eligible add to the
                // per-descriptor totals, but every slot is indexed in stacks for sampling later.
                if (item.amount() != 0 && RecipeIngredientMatcher.eligible(item)) {
                    remaining.merge(descriptor.applyAsInt(item), item.amount(), Integer::sum);
                }
            }
        }
        // available holds the amount left per descriptor after some production consumed it,
        // floored at 0; a descriptor not yet consumed falls back to remaining.
        final var available = new HashMap<Integer, Integer>();
        int output = 0;
        int crafts = 0;
        for (final var production : NativeSort.sorted(
            productions,
            Comparator.comparingInt((Production value) -> value.candidate.priority)
        )) {
            final var candidate = production.candidate;
            final int ingredients = candidate.recipe.ingredientCount();
            if (!hasIngredient(candidate.recipe, ingredients)) continue;
            final var result = count(candidate.recipe, ingredients, sources, descriptor);
            for (final var round : result.rounds) {
                int batch = Integer.MAX_VALUE;
                final var descriptors = new HashMap<Integer, Integer>();
                final var consumption = new HashMap<Integer, Integer>();
                // A round with a required ingredient at or below zero, or with no source,
                // contributes nothing. Each required ingredient's descriptor is taken from its
                // first source stack: descriptors counts the ingredients sharing it, and
                // consumption sums their ingredientAmount.
                for (int index = 0; index < round.size(); index++) {
                    if (candidate.recipe.emptyIngredient(index)) continue;
                    final var ingredient = round.get(index);
                    batch = Math.min(batch, ingredient.amount);
                    if (ingredient.amount <= 0 || ingredient.sources.isEmpty()) {
                        batch = 0;
                        break;
                    }
                    final var sample = Objects.requireNonNull(stacks.get(ingredient.sources.getFirst()));
                    final int descriptorHash = descriptor.applyAsInt(sample);
                    descriptors.merge(descriptorHash, 1, Integer::sum);
                    consumption.merge(descriptorHash, candidate.recipe.ingredientAmount(index), Integer::sum);
                }
                if (batch <= 0 || descriptors.isEmpty()) continue;
                // The batch is capped by the available amount divided by the number of ingredients
                // sharing that descriptor. E.g. two ingredients fed by 8 items of one descriptor
                // get 4 each from count; 8 / 2 keeps the batch at 4, and 8 is then deducted.
                for (final var entry : descriptors.entrySet()) {
                    final int input = available.containsKey(entry.getKey())
                        ? available.get(entry.getKey())
                        : remaining.getOrDefault(entry.getKey(), 0);
                    batch = Math.min(batch, Math.max(0, input) / entry.getValue());
                }
                if (batch == 0) continue;
                output += batch * production.outputAmount;
                crafts += batch;
                // remaining may go negative, while available stores it floored at 0, so later
                // productions see no supply for that descriptor.
                for (final var entry : consumption.entrySet()) {
                    remaining.merge(entry.getKey(), -(batch * entry.getValue()), Integer::sum);
                    available.put(entry.getKey(), Math.max(0, remaining.get(entry.getKey())));
                }
            }
        }
        return new Quantity(output, crafts);
    }

    /**
     * ingredientAmount defaults to 1 and is used only by quantity when deducting consumption.
     */
    public interface Recipe {
        int ingredientCount();

        boolean emptyIngredient(int ingredient);

        boolean matchesIngredient(int ingredient, BedrockItem item);

        default int ingredientAmount(final int ingredient) {
            return 1;
        }
    }

    /**
     * Items are copied on construction and again on every items() call; code in this class reads
     * the items field directly, which avoids the second copy.
     */
    public record Source(ContainerEnumName collection, List<BedrockItem> items) {
        public Source {
            Objects.requireNonNull(collection);
            items = items.stream().map(BedrockItem::copy).toList();
        }

        public List<BedrockItem> items() {
            return items.stream().map(BedrockItem::copy).toList();
        }
    }

    public record Candidate(int priority, boolean requiresCraftingTable, Recipe recipe) {
        public Candidate {
            Objects.requireNonNull(recipe);
        }
    }

    public record Location(ContainerEnumName collection, int slot) {
    }

    /**
     * amount is the share given to one ingredient in a round. sources lists the locations of the
     * group that gave a nonzero share, or is empty.
     */
    public record IngredientCount(int amount, List<Location> sources) {
        public IngredientCount {
            sources = List.copyOf(sources);
        }
    }

    /**
     * count is the total crafts over all rounds; rounds holds each round's per-ingredient shares,
     * including the final zero-craft round.
     */
    public record Result(int count, List<List<IngredientCount>> rounds) {
        public Result {
            rounds = rounds.stream().map(List::copyOf).toList();
        }
    }

    public record Quantity(int outputCount, int craftCount) {
    }

    /**
     * outputAmount is the items produced per craft and must be between 1 and 255.
     */
    public record Production(Candidate candidate, int outputAmount) {
        public Production {
            Objects.requireNonNull(candidate);
            if (outputAmount <= 0 || outputAmount > 255) {
                throw new IllegalArgumentException("Invalid native recipe output count");
            }
        }
    }

    /**
     * A mutable tally for one descriptor hash: ingredients lists the matching ingredient indices,
     * sources the contributing slots, and amount the items left, which drops as rounds deduct
     * crafts.
     */
    private static final class Group {
        private final List<Integer> ingredients = new ArrayList<>();
        private final List<Location> sources = new ArrayList<>();
        private int amount;
    }
}
