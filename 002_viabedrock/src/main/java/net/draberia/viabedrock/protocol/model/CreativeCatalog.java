/*
 * Holds the creative groups and entries, and on construction gives each entry's item, in the item
 * registry, the category of its group. Entries are also indexed by their item object's identity,
 * so a collection row built from the same BedrockItem instance finds its entry while an equal copy
 * does not. CollectionSource adapts the catalog to the recipe collection: it builds rows, reports
 * whether they came from the catalog, picks a header group and passes items to the availability
 * function.
 */
package net.draberia.viabedrock.protocol.model;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.function.ToIntFunction;

import net.draberia.viabedrock.api.resourcepack.ui.RecipeCollection;

/**
 * The server's creative content: groups with category, name and icon, and the entries in catalog
 * order, each with its net id and group.
 */
public final class CreativeCatalog {

    private final List<Group> groups;
    private final List<Entry> entries;
    /**
     * Keyed by instance rather than equals, so entries with equal stacks stay distinct, and later
     * edits to a stack's fields do not lose its entry.
     */
    private final Map<BedrockItem, Entry> byItem = new IdentityHashMap<>();

    /**
     * Each entry's item definition takes the category of its group. An entry whose group index is
     * out of range is rejected.
     */
    public CreativeCatalog(final ItemRegistry registry, final List<Group> groups, final List<Entry> entries) {
        this.groups = List.copyOf(groups);
        this.entries = List.copyOf(entries);
        for (final Entry entry : this.entries) {
            // Entries are checked one by one, so an out-of-range index stops construction after
            // earlier entries have already updated the registry.
            if (entry.groupIndex() < 0 || entry.groupIndex() >= this.groups.size()) {
                throw new IllegalArgumentException("Creative entry outside its groups");
            }
            registry.assignCreativeCategory(entry.bedrockItem().identifier(), this.groups.get(entry.groupIndex()).category());
            // If the same item instance appears in two entries, the later entry wins.
            this.byItem.put(entry.bedrockItem(), entry);
        }
    }

    public List<Group> groups() {
        return this.groups;
    }

    public List<Entry> searchEntries() {
        return this.entries;
    }

    public List<Entry> groupEntries(final int group) {
        // Filters the whole list on every call and keeps catalog order; an unknown group index
        // gives an empty list.
        return this.entries.stream().filter(entry -> entry.groupIndex() == group).toList();
    }

    /**
     * evaluate gives an item's availability; an entry joins its named group's header only when
     * sameCategory holds for its item and the group icon.
     */
    public CollectionSource collectionSource(final ToIntFunction<BedrockItem> evaluate, final BiPredicate<BedrockItem, BedrockItem> sameCategory) {
        return new CollectionSource(evaluate, sameCategory);
    }

    public record Entry(int netId, BedrockItem bedrockItem, int groupIndex) {
    }

    public record Group(int category, String name, BedrockItem bedrockIcon) {
    }

    /**
     * A row of a creative collection; a placeholder has no catalog entry.
     */
    public record CollectionEntry(BedrockItem item, Entry catalogEntry) {
    }

    public final class CollectionSource implements RecipeCollection.Source<CollectionEntry, Group> {

        private final ToIntFunction<BedrockItem> evaluate;
        private final BiPredicate<BedrockItem, BedrockItem> sameCategory;

        private CollectionSource(final ToIntFunction<BedrockItem> evaluate, final BiPredicate<BedrockItem, BedrockItem> sameCategory) {
            this.evaluate = evaluate;
            this.sameCategory = sameCategory;
        }

        /**
         * The row of a catalog item, found by identity.
         */
        public CollectionEntry populate(final BedrockItem item) {
            // An item that did not come from the catalog gives a placeholder row with a null
            // entry.
            return new CollectionEntry(item, CreativeCatalog.this.byItem.get(item));
        }

        @Override
        public boolean populated(final CollectionEntry entry) {
            return entry.catalogEntry() != null;
        }

        @Override
        public Group group(final CollectionEntry entry) {
            if (entry.catalogEntry() == null) return null;
            final Group group = CreativeCatalog.this.groups.get(entry.catalogEntry().groupIndex());
            // A group with an empty name never acts as a header; an entry in such a group, or one
            // whose item fails sameCategory against the group icon, gets null.
            return !group.name().isEmpty() && this.sameCategory.test(entry.item(), group.bedrockIcon()) ? group : null;
        }

        @Override
        public int evaluate(final CollectionEntry entry) {
            // Delegates to the function passed to collectionSource and uses only the row's item.
            return this.evaluate.applyAsInt(entry.item());
        }

    }

}
