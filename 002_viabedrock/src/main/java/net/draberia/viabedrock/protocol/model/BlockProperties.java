/*
 * Pairs a server block's name with its definition compound and pulls the optional legacy numeric
 * id out of it.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.IntTag;

/**
 * A server block definition from StartGame: its name and its definition compound.
 */
public record BlockProperties(String name, CompoundTag properties) {

    /**
     * The legacy numeric id from the definition's vanilla_block_data, or null when it has none.
     */
    public Integer legacyId() {
        // Needs both the nested compound and an int block_id; any other tag type gives null.
        return this.properties.get("vanilla_block_data") instanceof final CompoundTag data && data.get("block_id") instanceof final IntTag id ? id.asInt() : null;
    }

}
