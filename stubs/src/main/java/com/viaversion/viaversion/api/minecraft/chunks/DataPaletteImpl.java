// Stand-in for the protocol library's list-backed DataPalette.
package com.viaversion.viaversion.api.minecraft.chunks;

import java.util.ArrayList;
import java.util.List;

public final class DataPaletteImpl implements DataPalette {

    private final List<Integer> palette = new ArrayList<>();
    /**
     * The section is fixed at 4096 entries, while the library's DataPaletteImpl constructor takes
     * this size. Here the constructor argument is the fill id instead.
     */
    private final int[] values = new int[4096];

    /**
     * A section filled with the given id.
     */
    public DataPaletteImpl(final int fill) {
        this.palette.add(fill);
    }

    @Override
    public int idAt(final int sectionIndex) {
        return this.palette.get(this.values[sectionIndex]);
    }

    @Override
    public void setIdAt(final int sectionIndex, final int id) {
        int paletteIndex = this.palette.indexOf(id);
        if (paletteIndex < 0) {
            paletteIndex = this.palette.size();
            this.palette.add(id);
        }
        this.values[sectionIndex] = paletteIndex;
    }

    @Override
    public int paletteIndexAt(final int sectionIndex) {
        return this.values[sectionIndex];
    }

    @Override
    public int size() {
        return this.palette.size();
    }

    @Override
    public int idByIndex(final int paletteIndex) {
        return this.palette.get(paletteIndex);
    }

}
