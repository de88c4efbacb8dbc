/*
 * Turns a tab's entries into rows. refresh stores the entries and view settings, and rebuild
 * derives an immutable Snapshot from them. toggleHeader flips one group and rebuilds. disabled
 * reads the latest snapshot by row id. The expanded groups live outside the snapshot and survive
 * refreshes.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The rows of one recipe book tab. In the grouped view every named group is one header row,
 * followed by its member rows while it is expanded; otherwise each entry is an item row.
 * Evaluations follow the recipe availability: 0 or 1 craftable, 2 partly supplied, 3 missing.
 */
public final class RecipeCollection<E, G> {

    private final Source<E, G> source;
    /**
     * Kept across refreshes, even for groups that no longer show, until resetMoreState clears it.
     */
    private final Set<G> expanded = new HashSet<>();
    private List<E> entries = List.of();
    private boolean grouped;
    private boolean filter;
    private Snapshot<E, G> snapshot = new Snapshot<>(List.of(), 0);

    public RecipeCollection(final Source<E, G> source) {
        this.source = source;
    }

    /**
     * Rebuilds the rows from the entries in their order. Entries not yet populated are left out,
     * and with the filter only craftable ones stay. resetMoreState collapses every group.
     */
    public Snapshot<E, G> refresh(final List<E> entries, final boolean grouped, final boolean filter, final boolean resetMoreState) {
        // Copied, so later changes to the caller's list affect nothing until the next refresh.
        this.entries = List.copyOf(entries);
        this.grouped = grouped;
        this.filter = filter;
        if (resetMoreState) this.expanded.clear();
        return this.rebuild();
    }

    public Snapshot<E, G> snapshot() {
        return this.snapshot;
    }

    /**
     * Expands or collapses a group. Null when no header row shows that group.
     */
    public Snapshot<E, G> toggleHeader(final G group) {
        // Only a group with a header in the current rows can toggle; in the ungrouped view this is
        // always null.
        if (this.snapshot.rows.stream().noneMatch(row -> row instanceof Header<E, G> header && header.group.equals(group))) return null;
        // remove returns false when the group was collapsed, so this adds it instead, which flips
        // the state.
        if (!this.expanded.remove(group)) this.expanded.add(group);
        return this.rebuild();
    }

    /**
     * A row past the end is disabled. An item or member row is disabled when it is not craftable.
     * A header is disabled when neither its own icon nor any member it represents is craftable.
     */
    public boolean disabled(final int id, final Eligibility<E, G> eligibility) {
        if (id < 0 || id >= this.snapshot.rows.size()) return true;
        final Row<E, G> row = this.snapshot.rows.get(id);
        // An evaluation of 0 or 1 is craftable, so the row stays enabled.
        if (eligibility.evaluate(row) <= 1) return false;
        if (!(row instanceof Header<E, G> header)) return true;
        // A header is checked against the currently visible entries, so with the filter on only
        // craftable members are left to test.
        for (final E entry : this.visible()) {
            if (header.group.equals(this.source.group(entry)) && eligibility.represents(entry, header.group) && this.source.evaluate(entry) <= 1) return false;
        }
        return true;
    }

    private List<E> visible() {
        // Drops placeholders, and with the filter also entries evaluated 2 or 3.
        return this.entries.stream().filter(this.source::populated).filter(entry -> !this.filter || this.source.evaluate(entry) <= 1).toList();
    }

    private Snapshot<E, G> rebuild() {
        final List<E> visible = this.visible();
        final List<Row<E, G>> rows = new ArrayList<>();
        final Map<G, List<E>> groups = new LinkedHashMap<>();
        for (final E entry : visible) {
            // In the ungrouped view every entry becomes an Item.
            final G group = this.grouped ? this.source.group(entry) : null;
            if (group == null) {
                rows.add(new Item<>(entry));
            } else if (!groups.containsKey(group)) {
                // The header takes the place of the group's first entry.
                groups.put(group, new ArrayList<>());
                rows.add(new Header<>(group, this.expanded.contains(group)));
            }
            // Members are collected in input order, including those of collapsed groups.
            if (group != null) groups.get(group).add(entry);
        }
        // Members follow their header when the group is expanded.
        for (int index = rows.size() - 1; index >= 0; index--) {
            if (rows.get(index) instanceof Header<E, G> header && header.expanded) {
                rows.addAll(index + 1, groups.get(header.group).stream().map(entry -> (Row<E, G>) new Member<>(entry, header.group)).toList());
            }
        }
        // The count covers every populated craftable entry, ignoring the filter, grouping and
        // collapsed groups. It can therefore exceed the number of rows.
        final int eligible = (int) this.entries.stream().filter(this.source::populated).filter(entry -> this.source.evaluate(entry) <= 1).count();
        this.snapshot = new Snapshot<>(List.copyOf(rows), eligible);
        return this.snapshot;
    }

    /**
     * What the collection needs to know about its entries.
     */
    public interface Source<E, G> {
        /** False for a placeholder that is not filled yet. */
        boolean populated(E entry);

        /** The named group of the entry, or null when it stands alone. */
        G group(E entry);

        /** The entry's availability, 0 to 3. */
        int evaluate(E entry);
    }

    public interface Eligibility<E, G> {
        int evaluate(Row<E, G> row);

        boolean represents(E member, G header);
    }

    public sealed interface Row<E, G> permits Item, Member, Header {
    }

    public record Item<E, G>(E entry) implements Row<E, G> {
    }

    public record Member<E, G>(E entry, G group) implements Row<E, G> {
    }

    public record Header<E, G>(G group, boolean expanded) implements Row<E, G> {
    }

    public record Snapshot<E, G>(List<Row<E, G>> rows, int eligibleCount) {
    }

}
