// Stand-in for the protocol library's per-version types of Java 26.3: the structured item codec.
package com.viaversion.viaversion.api.type.types.version;

import com.viaversion.viaversion.api.minecraft.data.StructuredData;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataContainer;
import com.viaversion.viaversion.api.minecraft.data.StructuredDataKey;
import com.viaversion.viaversion.api.minecraft.data.version.StructuredDataKeys26_3;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.ArrayList;
import java.util.List;

public final class Types26_3 {

    /**
     * VarInt count; when above 0: VarInt item id, VarInt added and removed component counts, each
     * added component as VarInt id + value, each removed one as VarInt id.
     */
    public final Type<Item> item = new Type<>("Item26_3", Item.class) {
        @Override
        public Item read(final ByteBuf buffer) {
            final int amount = Types.VAR_INT.readPrimitive(buffer);
            if (amount <= 0) return StructuredItem.empty();
            final int identifier = Types.VAR_INT.readPrimitive(buffer);
            final int added = Types.VAR_INT.readPrimitive(buffer);
            final int removed = Types.VAR_INT.readPrimitive(buffer);
            if (added < 0 || removed < 0 || added + removed > buffer.readableBytes()) throw new IllegalArgumentException("Bad component counts");
            final StructuredDataContainer data = new StructuredDataContainer();
            for (int i = 0; i < added; i++) readComponent(buffer, data);
            for (int i = 0; i < removed; i++) data.setEmpty(Types26_3.this.keys().key(Types.VAR_INT.readPrimitive(buffer)));
            return new StructuredItem(identifier, amount, data);
        }

        @Override
        public void write(final ByteBuf buffer, final Item value) {
            if (value == null || value.isEmpty()) {
                Types.VAR_INT.writePrimitive(buffer, 0);
                return;
            }
            Types.VAR_INT.writePrimitive(buffer, value.amount());
            Types.VAR_INT.writePrimitive(buffer, value.identifier());
            final List<StructuredData<?>> added = new ArrayList<>();
            final List<StructuredData<?>> removed = new ArrayList<>();
            for (final StructuredData<?> entry : value.dataContainer().data().values()) (entry.isEmpty() ? removed : added).add(entry);
            Types.VAR_INT.writePrimitive(buffer, added.size());
            Types.VAR_INT.writePrimitive(buffer, removed.size());
            for (final StructuredData<?> entry : added) writeComponent(buffer, entry);
            for (final StructuredData<?> entry : removed) Types.VAR_INT.writePrimitive(buffer, Types26_3.this.keys().id(entry.key()));
        }
    };
    private StructuredDataKeys26_3 keys;

    public StructuredDataKeys26_3 structuredDataKeys() {
        return this.keys();
    }

    private StructuredDataKeys26_3 keys() {
        if (this.keys == null) this.keys = new StructuredDataKeys26_3(this.item);
        return this.keys;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void readComponent(final ByteBuf buffer, final StructuredDataContainer data) {
        final StructuredDataKey key = this.keys().key(Types.VAR_INT.readPrimitive(buffer));
        data.set(key, key.type().read(buffer));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void writeComponent(final ByteBuf buffer, final StructuredData<?> entry) {
        Types.VAR_INT.writePrimitive(buffer, this.keys().id(entry.key()));
        ((Type) entry.key().type()).write(buffer, entry.value());
    }

}
