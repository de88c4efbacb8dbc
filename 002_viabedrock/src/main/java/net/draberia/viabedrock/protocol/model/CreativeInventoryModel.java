/*
 * Fills each creative-menu view's entry list a slice at a time over successive ticks and refreshes
 * the open tab's RecipeCollection when its dirty bit is set. The constructor sorts catalog entries
 * into per-view group lists and pre-sizes each view's entries with empty placeholders. populate()
 * overwrites those placeholders in POPULATION_ORDER, keeping its cursor in phase, groupIndex,
 * memberIndex and rowIndex between calls. In the dirty mask, bit n-1 stands for left tab n.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiPredicate;
import java.util.function.ToIntBiFunction;

import net.draberia.viabedrock.api.resourcepack.ui.RecipeCollection;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.CreativeItemCategory;

public final class CreativeInventoryModel {

    /**
     * phase indexes this list, so SEARCH at phase 0 is the one view filled as a single flat group.
     */
    private static final List<View> POPULATION_ORDER = List.of(View.SEARCH, View.CONSTRUCTION, View.NATURE, View.EQUIPMENT, View.ITEMS);

    private final Map<View, Collection> collections = new EnumMap<>(View.class);
    private final long totalEntries;
    private int phase;
    private int groupIndex;
    private int memberIndex;
    private int rowIndex;
    /**
     * All six tab bits are set, so each tab refreshes on its first tick.
     */
    private int dirty = 0x3f;

    public CreativeInventoryModel(final CreativeCatalog catalog, final ToIntBiFunction<View, BedrockItem> tag, final BiPredicate<BedrockItem, BedrockItem> sameCategory) {
        Objects.requireNonNull(catalog);
        Objects.requireNonNull(tag);
        Objects.requireNonNull(sameCategory);

        long total = 0;
        for (final View view : POPULATION_ORDER) {
            final List<List<CreativeCatalog.Entry>> groups = new ArrayList<>();
            // SEARCH never reaches the category comparison, which would need its null category.
            if (view == View.SEARCH) {
                groups.add(catalog.searchEntries());
            } else {
                for (int index = 0; index < catalog.groups().size(); index++) {
                    if (catalog.groups().get(index).category() == view.category.getValue()) {
                        groups.add(catalog.groupEntries(index));
                    }
                }
            }
            final CreativeCatalog.CollectionSource source = catalog.collectionSource(item -> tag.applyAsInt(view, item), sameCategory);
            final Collection collection = new Collection(groups, source);
            this.collections.put(view, collection);
            total += collection.entries.size();
        }
        this.totalEntries = total;
    }

    public boolean tick(final int leftTab, final boolean groupedView, final boolean filter) {
        // Tab n maps to bit n-1, e.g. tab 5 to 0x10; the & 0x1f keeps the shift in range.
        final int tabMask = 1 << ((leftTab - 1) & 0x1f);
        if (this.populate()) {
            // populate() returns true only once, after the last slice, so the open tab is
            // refreshed with complete entries.
            this.dirty |= tabMask;
        }

        if ((this.dirty & tabMask) <= 0) return false;
        final View view = View.fromLeftTab(leftTab);
        if (view != null) {
            this.refresh(view, groupedView, filter, false);
            this.dirty &= ~tabMask;
        } else if (leftTab == 6) {
            this.dirty &= ~tabMask;
        }
        return true;
    }

    private boolean populate() {
        // The previous call finished the last view; stepping one past the end makes ready() true
        // and reports completion once.
        if (this.phase == POPULATION_ORDER.size()) {
            this.phase++;
            return true;
        }
        // With under eight entries the budget would be zero, so nothing is filled.
        if (this.ready() || this.totalEntries < 8) {
            return false;
        }

        // One eighth of all rows per call, carried across views, e.g. 800 rows fill 100 per call.
        int remaining = (int) (this.totalEntries >>> 3);
        while (this.phase < POPULATION_ORDER.size() && remaining > 0) {
            final Collection collection = this.collections.get(POPULATION_ORDER.get(this.phase));
            if (this.phase == 0) {
                // For the single SEARCH group, rowIndex is both the member position and the row
                // position.
                final List<CreativeCatalog.Entry> entries = collection.groups.getFirst();
                final int count = Math.min(remaining, entries.size() - this.rowIndex);
                for (int index = 0; index < count; index++) {
                    collection.entries.set(this.rowIndex, collection.source.populate(entries.get(this.rowIndex).bedrockItem()));
                    this.rowIndex++;
                }
                remaining -= count;
            } else {
                // memberIndex and rowIndex survive across calls, so filling can stop and resume
                // mid-group.
                while (remaining > 0 && this.groupIndex < collection.groups.size()) {
                    final List<CreativeCatalog.Entry> group = collection.groups.get(this.groupIndex);
                    while (remaining > 0 && this.memberIndex < group.size()) {
                        collection.entries.set(this.rowIndex++, collection.source.populate(group.get(this.memberIndex++).bedrockItem()));
                        remaining--;
                    }
                    if (this.memberIndex < group.size()) break;
                    this.memberIndex = 0;
                    this.groupIndex++;
                    // Every row is filled, so any groups left must be empty.
                    if (this.rowIndex == collection.entries.size()) break;
                }
            }
            // This is also true at once for a view with no rows, which is skipped without using
            // budget; memberIndex is already 0.
            if (this.rowIndex == collection.entries.size()) {
                this.rowIndex = 0;
                this.groupIndex = 0;
                this.phase++;
            }
        }
        return false;
    }

    public boolean ready() {
        return this.phase > POPULATION_ORDER.size();
    }

    public void refresh(final View view, final boolean groupedView, final boolean filter, final boolean resetMoreState) {
        final Collection collection = this.collections.get(view);
        // Hands over the live list, so rows not yet populated are still the empty placeholders.
        collection.view.refresh(collection.entries, groupedView, filter, resetMoreState);
    }

    public void invalidate(final View view) {
        this.dirty |= 1 << (view.leftTab - 1);
    }

    public void invalidateAll() {
        this.dirty |= 0x3f;
    }

    public List<CreativeCatalog.CollectionEntry> entries(final View view) {
        // A snapshot; later populate() writes do not show in it.
        return List.copyOf(this.collections.get(view).entries);
    }

    public RecipeCollection<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> collection(final View view) {
        return this.collections.get(view).view;
    }

    public enum View {
        CONSTRUCTION(1, CreativeItemCategory.Construction),
        EQUIPMENT(2, CreativeItemCategory.Equipment),
        ITEMS(3, CreativeItemCategory.Items),
        NATURE(4, CreativeItemCategory.Nature),
        SEARCH(5, null);

        private final int leftTab;
        private final CreativeItemCategory category;

        View(final int leftTab, final CreativeItemCategory category) {
            this.leftTab = leftTab;
            this.category = category;
        }

        public int leftTab() {
            return this.leftTab;
        }

        /**
         * null for tabs without a view, such as 6.
         */
        private static View fromLeftTab(final int leftTab) {
            for (final View view : View.values()) {
                if (view.leftTab == leftTab) return view;
            }
            return null;
        }
    }

    private static final class Collection {
        private final List<List<CreativeCatalog.Entry>> groups;
        private final CreativeCatalog.CollectionSource source;
        private final List<CreativeCatalog.CollectionEntry> entries;
        private final RecipeCollection<CreativeCatalog.CollectionEntry, CreativeCatalog.Group> view;

        private Collection(final List<List<CreativeCatalog.Entry>> groups, final CreativeCatalog.CollectionSource source) {
            this.groups = List.copyOf(groups);
            this.source = source;
            // One placeholder per member, so entries.size() equals the member total and populate()
            // can set() rows by index in group order.
            this.entries = new ArrayList<>();
            for (final List<CreativeCatalog.Entry> group : groups) {
                for (int index = 0; index < group.size(); index++) {
                    this.entries.add(new CreativeCatalog.CollectionEntry(BedrockItem.empty(), null));
                }
            }
            this.view = new RecipeCollection<>(source);
        }
    }
}
