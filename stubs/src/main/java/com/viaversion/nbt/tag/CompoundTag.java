// Stand-in for the NBT library's CompoundTag (tag id 10): an insertion-ordered map of named tags.
package com.viaversion.nbt.tag;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CompoundTag implements Tag, Iterable<Map.Entry<String, Tag>> {

    public static final int ID = 10;
    private final Map<String, Tag> value;

    public CompoundTag() {
        this.value = new LinkedHashMap<>();
    }

    public CompoundTag(final Map<String, Tag> value) {
        this.value = new LinkedHashMap<>(value);
    }

    @Override
    public Map<String, Tag> getValue() {
        return this.value;
    }

    public Tag get(final String key) {
        return this.value.get(key);
    }

    public boolean contains(final String key) {
        return this.value.containsKey(key);
    }

    public Tag put(final String key, final Tag tag) {
        if (tag == null) throw new NullPointerException("tag");
        return this.value.put(key, tag);
    }

    public Tag putIfAbsent(final String key, final Tag tag) {
        return this.value.putIfAbsent(key, tag);
    }

    public Tag remove(final String key) {
        return this.value.remove(key);
    }

    public Set<String> keySet() {
        return this.value.keySet();
    }

    public Set<Map.Entry<String, Tag>> entrySet() {
        return this.value.entrySet();
    }

    public Collection<Tag> values() {
        return this.value.values();
    }

    public int size() {
        return this.value.size();
    }

    public boolean isEmpty() {
        return this.value.isEmpty();
    }

    public void clear() {
        this.value.clear();
    }

    @Override
    public Iterator<Map.Entry<String, Tag>> iterator() {
        return this.value.entrySet().iterator();
    }

    public void putString(final String key, final String value) {
        this.put(key, new StringTag(value));
    }

    public void putByte(final String key, final byte value) {
        this.put(key, new ByteTag(value));
    }

    public void putShort(final String key, final short value) {
        this.put(key, new ShortTag(value));
    }

    public void putInt(final String key, final int value) {
        this.put(key, new IntTag(value));
    }

    public void putLong(final String key, final long value) {
        this.put(key, new LongTag(value));
    }

    public void putFloat(final String key, final float value) {
        this.put(key, new FloatTag(value));
    }

    public void putDouble(final String key, final double value) {
        this.put(key, new DoubleTag(value));
    }

    public void putBoolean(final String key, final boolean value) {
        this.put(key, new ByteTag(value));
    }

    public CompoundTag getCompoundTag(final String key) {
        return this.value.get(key) instanceof CompoundTag tag ? tag : null;
    }

    public ListTag<?> getListTag(final String key) {
        return this.value.get(key) instanceof ListTag<?> tag ? tag : null;
    }

    /**
     * The list under the key when every element is of the given type (an empty list always
     * qualifies), else null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Tag> ListTag<T> getListTag(final String key, final Class<T> type) {
        if (!(this.value.get(key) instanceof ListTag<?> tag)) return null;
        for (final Tag element : tag) if (!type.isInstance(element)) return null;
        return (ListTag<T>) tag;
    }

    public StringTag getStringTag(final String key) {
        return this.value.get(key) instanceof StringTag tag ? tag : null;
    }

    public NumberTag getNumberTag(final String key) {
        return this.value.get(key) instanceof NumberTag tag ? tag : null;
    }

    public IntTag getIntTag(final String key) {
        return this.value.get(key) instanceof IntTag tag ? tag : null;
    }

    public ByteTag getByteTag(final String key) {
        return this.value.get(key) instanceof ByteTag tag ? tag : null;
    }

    public ShortTag getShortTag(final String key) {
        return this.value.get(key) instanceof ShortTag tag ? tag : null;
    }

    public LongTag getLongTag(final String key) {
        return this.value.get(key) instanceof LongTag tag ? tag : null;
    }

    public FloatTag getFloatTag(final String key) {
        return this.value.get(key) instanceof FloatTag tag ? tag : null;
    }

    public ByteArrayTag getByteArrayTag(final String key) {
        return this.value.get(key) instanceof ByteArrayTag tag ? tag : null;
    }

    public IntArrayTag getIntArrayTag(final String key) {
        return this.value.get(key) instanceof IntArrayTag tag ? tag : null;
    }

    public String getString(final String key) {
        return this.getString(key, null);
    }

    public String getString(final String key, final String def) {
        return this.value.get(key) instanceof StringTag tag ? tag.getValue() : def;
    }

    public int getInt(final String key) {
        return this.getInt(key, 0);
    }

    public int getInt(final String key, final int def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asInt() : def;
    }

    public long getLong(final String key) {
        return this.getLong(key, 0L);
    }

    public long getLong(final String key, final long def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asLong() : def;
    }

    public short getShort(final String key) {
        return this.getShort(key, (short) 0);
    }

    public short getShort(final String key, final short def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asShort() : def;
    }

    public byte getByte(final String key) {
        return this.getByte(key, (byte) 0);
    }

    public byte getByte(final String key, final byte def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asByte() : def;
    }

    public float getFloat(final String key) {
        return this.getFloat(key, 0F);
    }

    public float getFloat(final String key, final float def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asFloat() : def;
    }

    public double getDouble(final String key) {
        return this.getDouble(key, 0D);
    }

    public double getDouble(final String key, final double def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asDouble() : def;
    }

    public boolean getBoolean(final String key) {
        return this.getBoolean(key, false);
    }

    public boolean getBoolean(final String key, final boolean def) {
        return this.value.get(key) instanceof NumberTag tag ? tag.asBoolean() : def;
    }

    @Override
    public int getTagId() {
        return ID;
    }

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        for (final Map.Entry<String, Tag> entry : this.value.entrySet()) copy.value.put(entry.getKey(), entry.getValue().copy());
        return copy;
    }

    @Override
    public void write(final DataOutput out) throws IOException {
        for (final Map.Entry<String, Tag> entry : this.value.entrySet()) {
            out.writeByte(entry.getValue().getTagId());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    @Override
    public int sizeInBytes() {
        int size = 1;
        for (final Map.Entry<String, Tag> entry : this.value.entrySet()) size += 3 + entry.getKey().length() + entry.getValue().sizeInBytes();
        return size;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof CompoundTag other && this.value.equals(other.value);
    }

    @Override
    public int hashCode() {
        return this.value.hashCode();
    }

    @Override
    public String toString() {
        return this.value.toString();
    }

}
