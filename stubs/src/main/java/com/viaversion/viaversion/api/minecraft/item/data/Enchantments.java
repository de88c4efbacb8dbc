// Stand-in for the protocol library's Enchantments: enchantment ids with levels (the tooltip flag is not on the 1.21.5+ wire).
package com.viaversion.viaversion.api.minecraft.item.data;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Enchantments {

    public static final Type<Enchantments> TYPE = new Type<>(Enchantments.class) {
        @Override
        public Enchantments read(final ByteBuf buffer) {
            final Enchantments enchantments = new Enchantments(true);
            final int count = Types.VAR_INT.readPrimitive(buffer);
            for (int i = 0; i < count; i++) enchantments.add(Types.VAR_INT.readPrimitive(buffer), Types.VAR_INT.readPrimitive(buffer));
            return enchantments;
        }

        @Override
        public void write(final ByteBuf buffer, final Enchantments value) {
            Types.VAR_INT.writePrimitive(buffer, value.enchantments.size());
            for (final Map.Entry<Integer, Integer> entry : value.enchantments.entrySet()) {
                Types.VAR_INT.writePrimitive(buffer, entry.getKey());
                Types.VAR_INT.writePrimitive(buffer, entry.getValue());
            }
        }
    };

    private final Map<Integer, Integer> enchantments = new LinkedHashMap<>();
    private final boolean showInTooltip;

    public Enchantments(final boolean showInTooltip) {
        this.showInTooltip = showInTooltip;
    }

    public void add(final int id, final int level) {
        this.enchantments.put(id, level);
    }

    public void remove(final int id) {
        this.enchantments.remove(id);
    }

    public Integer getLevel(final int id) {
        return this.enchantments.get(id);
    }

    public Map<Integer, Integer> enchantments() {
        return this.enchantments;
    }

    public int size() {
        return this.enchantments.size();
    }

    public boolean showInTooltip() {
        return this.showInTooltip;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Enchantments other && other.enchantments.equals(this.enchantments);
    }

    @Override
    public int hashCode() {
        return this.enchantments.hashCode();
    }

}
