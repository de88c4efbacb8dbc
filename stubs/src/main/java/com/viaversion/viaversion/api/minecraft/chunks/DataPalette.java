// Stand-in for the protocol library's DataPalette: a 16x16x16 section of palette indices.
package com.viaversion.viaversion.api.minecraft.chunks;

public interface DataPalette {

    /**
     * The position of a block in the section: y, then z, then x.
     */
    default int index(final int x, final int y, final int z) {
        return (y & 0xF) << 8 | (z & 0xF) << 4 | x & 0xF;
    }

    int idAt(int sectionIndex);

    void setIdAt(int sectionIndex, int id);

    /**
     * The palette entry used at the given position.
     */
    int paletteIndexAt(int sectionIndex);

    /**
     * The number of palette entries.
     */
    int size();

    int idByIndex(int paletteIndex);

}
