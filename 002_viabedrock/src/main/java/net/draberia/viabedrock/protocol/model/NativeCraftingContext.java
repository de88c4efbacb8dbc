/*
 * Reads the table name out of a custom block's crafting table component.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.StringTag;

/**
 * The minecraft:crafting_table component of a custom block: its table name ("" for none).
 */
public record NativeCraftingContext(String tableName) {

    public static NativeCraftingContext read(final CompoundTag component) {
        // A missing or non-string table_name becomes "", never null.
        return new NativeCraftingContext(component.get("table_name") instanceof final StringTag name ? name.getValue() : "");
    }

}
