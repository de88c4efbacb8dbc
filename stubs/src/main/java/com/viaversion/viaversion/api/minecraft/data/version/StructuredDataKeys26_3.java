// Stand-in for the protocol library's StructuredDataKeys26_3: the data components of the Java 26.3 item
// codec. A component's wire id is its position in keys().
package com.viaversion.viaversion.api.minecraft.data.version;

import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import java.util.List;

public final class StructuredDataKeys26_3 {

    public final StructuredDataKey<Item[]> chargedProjectiles;
    private final List<StructuredDataKey<?>> keys;

    public StructuredDataKeys26_3(final Type<Item> itemType) {
        this.chargedProjectiles = new StructuredDataKey<>("charged_projectiles", Types.array(itemType, Item[]::new));
        this.keys = List.of(StructuredDataKey.CUSTOM_DATA, StructuredDataKey.MAX_STACK_SIZE, StructuredDataKey.MAX_DAMAGE, StructuredDataKey.DAMAGE,
                StructuredDataKey.CUSTOM_NAME, StructuredDataKey.ITEM_NAME, StructuredDataKey.ITEM_MODEL, StructuredDataKey.LORE,
                StructuredDataKey.ENCHANTMENTS1_21_5, StructuredDataKey.ENCHANTMENT_GLINT_OVERRIDE, StructuredDataKey.FOOD1_21_2,
                StructuredDataKey.CONSUMABLE1_21_2, StructuredDataKey.DYED_COLOR1_21_5, StructuredDataKey.POTION_CONTENTS1_21_2,
                StructuredDataKey.WRITABLE_BOOK_CONTENT, StructuredDataKey.WRITTEN_BOOK_CONTENT, StructuredDataKey.INSTRUMENT26_1,
                StructuredDataKey.OMINOUS_BOTTLE_AMPLIFIER, StructuredDataKey.FIREWORK_EXPLOSION, StructuredDataKey.FIREWORKS,
                StructuredDataKey.BANNER_PATTERNS, StructuredDataKey.BASE_COLOR, StructuredDataKey.BLOCK_STATE, this.chargedProjectiles);
    }

    public List<StructuredDataKey<?>> keys() {
        return this.keys;
    }

    public int id(final StructuredDataKey<?> key) {
        final int id = this.keys.indexOf(key);
        if (id < 0) throw new IllegalArgumentException("No wire id for data component " + key.identifier());
        return id;
    }

    public StructuredDataKey<?> key(final int id) {
        if (id < 0 || id >= this.keys.size()) throw new IllegalArgumentException("Unknown data component id " + id);
        return this.keys.get(id);
    }

}
