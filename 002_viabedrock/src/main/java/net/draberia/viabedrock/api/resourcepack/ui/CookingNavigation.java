package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Tab and layout navigation of the cooking screens, as pure functions on already-evaluated values.
 */
public final class CookingNavigation {

    public enum Direction {PREVIOUS, NEXT}

    public record TabTransition(int tab, boolean refresh) {
    }

    public record LayoutTransition(int layout, int savedTab, boolean clearHover, boolean refresh) {
    }

    private CookingNavigation() {
    }

    public static String tabLabel(final int tab, final CookingUi.Family family, final boolean filtering) {
        // Checked even for tabs whose label does not depend on the family.
        Objects.requireNonNull(family);
        return switch (tab) {
            case 1 -> "furnaceScreen.tab.food";
            case 2 -> "furnaceScreen.tab.items";
            case 3 -> "furnaceScreen.tab.blocks";
            case 4 -> !filtering ? "craftingScreen.tab.allRecipes"
                    : family == CookingUi.Family.SMOKER ? "furnaceScreen.tab.search.filterSmoker"
                    : "furnaceScreen.tab.search.filterFurnace";
            case 5 -> "craftingScreen.tab.survival";
            // Tabs outside 1 to 5 have no label.
            default -> "";
        };
    }

    /** Forced slots first, item-category slots that have entries, then the layout-specific final slot. */
    public static List<Integer> tabs(final boolean forced, final int food, final int items, final int blocks) {
        // For example, forced with food 3, items 0 and blocks 2 gives [4, 1, 3, 5]; unforced with
        // no entries gives [4]. The order always has at least one tab.
        final List<Integer> order = new ArrayList<>(5);
        if (forced) order.add(4);
        if (food > 0) order.add(1);
        if (items > 0) order.add(2);
        if (blocks > 0) order.add(3);
        order.add(forced ? 5 : 4);
        return List.copyOf(order);
    }

    /**
     * One step in the current tab order, wrapping around at both ends. A current tab that is not in the order falls
     * back to the first tab.
     */
    public static int tab(final boolean recipeBook, final int food, final int items,
                          final int blocks, final int current, final int delta) {
        final List<Integer> order = tabs(recipeBook, food, items, blocks);
        final int index = order.indexOf(current);
        // Any delta that is not positive, zero included, steps backward. With order [4, 1, 3, 5],
        // stepping back from 4 wraps around to 5.
        return index < 0 ? order.getFirst()
                : order.get(Math.floorMod(index + (delta > 0 ? 1 : -1), order.size()));
    }

    /** Layout 1 has no tab switching unless the recipe book is forced. */
    public static TabTransition moveTab(final boolean recipeBook, final int layout,
                                        final int food, final int items, final int blocks,
                                        final int current, final int delta) {
        if (!recipeBook && layout == 1) return new TabTransition(current, false);
        return new TabTransition(tab(recipeBook, food, items, blocks, current, delta), true);
    }

    /**
     * Steps the layout unless the recipe book is forced; leaving layout 1 with the inventory remembered saves tab 5.
     */
    public static LayoutTransition moveLayout(final boolean recipeBook, final int layout, final int tab,
                                              final int savedTab, final boolean fromRecipeBook,
                                              final Direction direction) {
        Objects.requireNonNull(direction);
        // A forced recipe book keeps both the layout and the saved tab, and asks for neither a
        // hover clear nor a refresh.
        if (recipeBook) return new LayoutTransition(layout, savedTab, false, false);
        return new LayoutTransition(
                layout(false, layout, direction),
                layout == 1 && fromRecipeBook ? 5 : savedTab, true, true);
    }

    /**
     * Steps the layout in the given direction. Results outside layouts 0 to 2 fall back to layout 1, and stepping back
     * from below layout 2 lands on layout 2.
     */
    public static int layout(final boolean recipeBook, final int current, final Direction direction) {
        Objects.requireNonNull(direction);
        if (recipeBook) return current;
        // compareUnsigned treats negative results as large, so any result outside 0 to 2 becomes
        // 1. Forward goes 0->1->2->1, and a negative current lands on 2. Backward goes 2->1, 1 or
        // 0 -> 2, and 3->2.
        final boolean boundary = direction == Direction.NEXT
                ? current >= 0 : current >= 2;
        final int next = current + (direction == Direction.NEXT ? 1 : -1);
        return boundary ? Integer.compareUnsigned(next, 3)
                < 0 ? next : 1 : 2;
    }

}
