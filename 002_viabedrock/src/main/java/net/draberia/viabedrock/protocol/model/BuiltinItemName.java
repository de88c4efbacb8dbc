/*
 * Computes the translation key of a built-in item's name in one of two ways: from the item
 * identifier itself, or from a block's listed name key with an optional suffix. key also receives
 * auxiliary data, user data and a context, but both variants ignore them and use only the
 * identifier or the record's own block.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.util.Key;

import net.draberia.viabedrock.api.chunk.blockstate.BuiltinBlockNames;

/**
 * The translation key of a built-in item's ordinary name.
 */
public sealed interface BuiltinItemName permits BuiltinItemName.Item, BuiltinItemName.Block {

    String key(String identifier, Short auxiliary, CompoundTag userData, ItemNameContext context);

    /**
     * "item.<path>.name", for example "item.diamond_sword.name".
     */
    record Item() implements BuiltinItemName {
        @Override
        public String key(final String identifier, final Short auxiliary, final CompoundTag userData, final ItemNameContext context) {
            // The namespace is stripped, so "minecraft:diamond_sword" and "diamond_sword" give the
            // same key.
            return "item." + Key.stripMinecraftNamespace(identifier) + ".name";
        }
    }

    /**
     * The name key of a block plus suffix and ".name". A block without a listed name key uses
     * fallback, or "tile.<path>" when fallback is null.
     */
    record Block(BlockKind kind, String block, String suffix, String fallback) implements BuiltinItemName {
        @Override
        public String key(final String identifier, final Short auxiliary, final CompoundTag userData, final ItemNameContext context) {
            // The item identifier is ignored and the key comes from this record's block. For
            // example, block "minecraft:stone" with no listed name, a null fallback and suffix
            // ".smooth" gives "tile.stone.smooth.name".
            final String name = BuiltinBlockNames.get(this.block);
            final String base = name != null ? name : this.fallback != null ? this.fallback : "tile." + Key.stripMinecraftNamespace(this.block);
            return base + (this.suffix != null ? this.suffix : "") + ".name";
        }
    }

    enum BlockKind {
        BLOCK
    }

}
