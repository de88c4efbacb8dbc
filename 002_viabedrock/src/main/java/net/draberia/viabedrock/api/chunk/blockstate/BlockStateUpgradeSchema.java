/*
 * Pairs a packed version number with an ordered list of compound edits, which upgrade applies one
 * after another.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.nbt.tag.CompoundTag;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Upgrades a saved block state compound to one game version; the version is packed as the
 * other edition's block state version.
 */
public class BlockStateUpgradeSchema {

    /**
     * Only subclasses can add to this list; while it is empty, upgrade leaves the compound
     * unchanged.
     */
    protected final List<Consumer<CompoundTag>> actions = new ArrayList<>();
    private final int version;

    public BlockStateUpgradeSchema(final int major, final int minor, final int patch, final int revision) {
        // Each part takes one byte, with major in the highest: 1, 20, 0, 1 packs to 0x01140001,
        // which is 18087937.
        this.version = major << 24 | minor << 16 | patch << 8 | revision;
    }

    public int version() {
        return this.version;
    }

    /**
     * Runs every action in order over the compound, which is changed in place.
     */
    public void upgrade(final CompoundTag tag) {
        for (final Consumer<CompoundTag> action : this.actions) action.accept(tag);
    }

}
