package net.draberia.viabedrock.api.resourcepack.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.draberia.viabedrock.api.model.NativeBundleTooltipData;

/**
 * The bundle tooltip's grid geometry.
 *
 * @param rows number of grid rows (zero when nothing is shown)
 * @param columns number of slot columns (at least four)
 * @param visibleCells number of stacks painted in the grid
 * @param hiddenEntries number of stacks left out of the grid and summarized by the overflow label
 * @param hiddenItemCount summed amounts of the hidden stacks
 * @param sourceSlots for each cell, the source slot index of the stack it depicts, or {@code -1} for an empty cell
 */
public record BundleTooltipLayout(int rows, int columns, int visibleCells, int hiddenEntries, int hiddenItemCount, List<Integer> sourceSlots) {

    public BundleTooltipLayout {
        // Copied so the record cannot change after construction; List.copyOf also rejects a null
        // element.
        sourceSlots = List.copyOf(sourceSlots);
    }

    /**
     * Lays the occupied slots out in a roughly 11:6 grid with at least four columns. Cells are filled from the highest
     * occupied slot downward; when the stacks don't fit, the last cell is kept free for the overflow label and the
     * lowest occupied slots are hidden.
     */
    public static BundleTooltipLayout resolve(NativeBundleTooltipData contents) {
        final List<Integer> amounts = contents.amounts();
        final List<Integer> occupied = new ArrayList<>();
        for (int slot = 0; slot < amounts.size(); slot++) {
            if (amounts.get(slot) != 0) occupied.add(slot);
        }
        final int count = occupied.size();
        final int shown = Math.min(count, contents.viewableSlots());
        int rows = 0;
        int columns = 4;
        if (shown != 0) {
            // Aims for an 11:6 shape. For example, 12 stacks give ceil(sqrt(72/11)) = ceil(2.56) =
            // 3 rows and ceil(12/3) = 4 columns, and 20 stacks give 4 rows of 5.
            rows = (int) Math.ceil((float) Math.sqrt(6.0F * shown / 11.0F));
            columns = (int) Math.ceil((float) shown / rows);
        }
        // Narrow grids fall back to four columns: 5 stacks would give 2 rows of 3 and become
        // ceil(1.25) = 2 rows of 4. When nothing is shown there are zero rows.
        if (columns < 4 || shown == 0) {
            columns = 4;
            rows = (int) Math.ceil(shown * 0.25f);
        }
        final int capacity = columns * rows;
        // On overflow this equals capacity - 1 - padding, the cells left once the last one is kept
        // for the label. For example, 15 stacks in a 4x3 grid show 10 and hide 5.
        final int visible = capacity < count
                ? (count - 1) % columns + (rows - 1) * columns
                : count;
        int hidden = count - visible;
        int hiddenItems = 0;
        // The hidden stacks are the lowest occupied slots, which are the first entries of
        // occupied.
        for (int index = 0; index < hidden; index++) {
            hiddenItems += amounts.get(occupied.get(index));
        }
        final List<Integer> cells = new ArrayList<>(Collections.nCopies(capacity, -1));
        // Evaluates to (-count) mod columns empty leading cells, so any partial row sits at the
        // top. For example, 15 stacks over 4 columns give padding 1.
        int padding = (columns - 1) * count % columns;
        final int tail = capacity - 1;
        final int last = tail - (hidden > 0 ? 1 : 0);
        for (int cell = padding; cell <= last; cell++) {
            // Cell padding shows the highest occupied slot, and each later cell shows the next
            // lower one.
            final int slot = padding + count - 1 - cell;
            if (slot >= 0 && slot < count) cells.set(cell, occupied.get(slot));
        }
        return new BundleTooltipLayout(rows, columns, visible, hidden, hiddenItems, cells);
    }

}
