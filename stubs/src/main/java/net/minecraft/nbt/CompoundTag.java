// Stand-in for the game's net.minecraft.nbt.CompoundTag: named tags; typed getters return empty for a missing or other-typed entry.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class CompoundTag implements Tag {

    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public Tag put(final String key, final Tag value) {
        return this.tags.put(key, value);
    }

    public void putString(final String key, final String value) {
        this.tags.put(key, StringTag.valueOf(value));
    }

    public void putInt(final String key, final int value) {
        this.tags.put(key, new IntTag(value));
    }

    public void putFloat(final String key, final float value) {
        this.tags.put(key, new FloatTag(value));
    }

    public void putBoolean(final String key, final boolean value) {
        this.tags.put(key, ByteTag.valueOf(value));
    }

    public Tag get(final String key) {
        return this.tags.get(key);
    }

    public boolean contains(final String key) {
        return this.tags.containsKey(key);
    }

    public Optional<String> getString(final String key) {
        return this.tags.get(key) instanceof StringTag string ? Optional.of(string.value()) : Optional.empty();
    }

    public String getStringOr(final String key, final String fallback) {
        return this.getString(key).orElse(fallback);
    }

    /** Any numeric tag, as int. */
    public Optional<Integer> getInt(final String key) {
        // A FloatTag is truncated here, so -1.5 gives -1, where the game floors it to -2.
        return this.tags.get(key) instanceof NumericTag number ? Optional.of(number.box().intValue()) : Optional.empty();
    }

    public int getIntOr(final String key, final int fallback) {
        return this.getInt(key).orElse(fallback);
    }

    /** A numeric tag, true when not zero. */
    public Optional<Boolean> getBoolean(final String key) {
        return this.tags.get(key) instanceof NumericTag number ? Optional.of(number.box().byteValue() != 0) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(final String key) {
        return this.tags.get(key) instanceof CompoundTag compound ? Optional.of(compound) : Optional.empty();
    }

    public CompoundTag getCompoundOrEmpty(final String key) {
        return this.getCompound(key).orElseGet(CompoundTag::new);
    }

    public ListTag getListOrEmpty(final String key) {
        return this.tags.get(key) instanceof ListTag list ? list : new ListTag();
    }

    @Override
    public byte getId() {
        return 10;
    }

    /** Each entry as id, name and value, then an end byte. */
    @Override
    public void write(final DataOutput output) throws IOException {
        for (final Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            output.writeByte(entry.getValue().getId());
            output.writeUTF(entry.getKey());
            entry.getValue().write(output);
        }
        output.writeByte(0);
    }

    @Override
    public int sizeInBytes() {
        int size = 1;
        for (final Map.Entry<String, Tag> entry : this.tags.entrySet()) {
            size += 3 + entry.getKey().getBytes(StandardCharsets.UTF_8).length + entry.getValue().sizeInBytes();
        }
        return size;
    }

    @Override
    public CompoundTag copy() {
        final CompoundTag copy = new CompoundTag();
        this.tags.forEach((key, value) -> copy.put(key, value.copy()));
        return copy;
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof CompoundTag compound && compound.tags.equals(this.tags);
    }

    @Override
    public int hashCode() {
        return this.tags.hashCode();
    }
}
