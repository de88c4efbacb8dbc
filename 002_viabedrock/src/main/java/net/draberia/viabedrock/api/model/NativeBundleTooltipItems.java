/*
 * Carries the item previews shown in a bundle tooltip as a map from slot to display name and item,
 * tagged with the container identity and slot count. The codec writes a version var-int 1, the
 * fixed var-int 2225, identity, slots and entry count, then each entry as slot, name and a
 * length-prefixed item, and reading enforces the same limits. fromTag and decode keep a preview
 * only when matches confirms it agrees with a NativeBundleTooltipData; otherwise they return null.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.nbt.tag.ByteArrayTag;
import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

public record NativeBundleTooltipItems(int identity, int slots, Map<Integer, Preview> entries) {

    public static final String TAG = "preview_items";
    /**
     * 1 << 20 bytes (1,048,576) caps both the encoded form and every buffer used to build it.
     */
    public static final int MAX_BYTES = 1 << 20;
    /**
     * The item type is reached through a supplier, so it is looked up each time an item is read or
     * written.
     */
    public static final Type<NativeBundleTooltipItems> TYPE = codec(() -> VersionedTypes.V26_3.item);

    public NativeBundleTooltipItems(final int identity, final int slots, final Map<Integer, Preview> entries) {
        final Map<Integer, Preview> source = Map.copyOf(entries);
        // slots ranges over 0..64, and every key must be a slot index below slots. The map is
        // copied first, so the checks and the stored field see the same contents.
        if (slots < 0 || slots > 64 || source.keySet().stream().anyMatch(slot -> slot < 0 || slot >= slots)) {
            throw new IllegalArgumentException("Invalid native bundle preview slots");
        }
        this.identity = identity;
        this.slots = slots;
        this.entries = source;
    }

    /**
     * For each slot, the amount in data must equal the preview item's amount, or 0 when the slot
     * has no preview. For example, with 3 slots and a preview of 4 items at slot 1, only amounts
     * [0, 4, 0] match.
     */
    public boolean matches(final NativeBundleTooltipData data) {
        if (data == null || data.identity() != this.identity || data.amounts().size() != this.slots) {
            return false;
        }
        for (int slot = 0; slot < this.slots; slot++) {
            final Preview entry = this.entries.get(slot);
            if (data.amounts().get(slot) != (entry == null ? 0 : entry.item.amount())) {
                return false;
            }
        }
        return true;
    }

    public byte[] encode() {
        // The buffer cannot grow past MAX_BYTES, so an oversized encoding fails inside write
        // instead of producing a larger array.
        final ByteBuf buffer = Unpooled.buffer(256, MAX_BYTES);
        try {
            TYPE.write(buffer, this);
            final byte[] bytes = new byte[buffer.readableBytes()];
            buffer.readBytes(bytes);
            return bytes;
        } finally {
            buffer.release();
        }
    }

    public static NativeBundleTooltipItems fromTag(final CompoundTag tag) {
        if (tag == null || !(tag.get(TAG) instanceof ByteArrayTag bytes) || bytes.getValue().length > MAX_BYTES) {
            return null;
        }
        // The tooltip data is read from the same compound, so a tag that holds previews without
        // valid tooltip fields yields null through matches.
        return decode(bytes.getValue(), NativeBundleTooltipData.fromTag(tag));
    }

    public static NativeBundleTooltipItems decode(final byte[] bytes, final NativeBundleTooltipData data) {
        if (bytes.length > MAX_BYTES) {
            return null;
        }
        final ByteBuf buffer = Unpooled.wrappedBuffer(bytes);
        // Any runtime failure while decoding, including validation errors from the records, is
        // turned into null.
        try {
            final NativeBundleTooltipItems value = TYPE.read(buffer);
            return value.matches(data) ? value : null;
        } catch (final RuntimeException malformed) {
            return null;
        } finally {
            buffer.release();
        }
    }

    static Type<NativeBundleTooltipItems> codec(final Supplier<Type<Item>> itemType) {
        return new Type<>(NativeBundleTooltipItems.class) {
            @Override
            public NativeBundleTooltipItems read(final ByteBuf buffer) {
                if (buffer.readableBytes() > MAX_BYTES
                    || Types.VAR_INT.readPrimitive(buffer) != 1
                    || Types.VAR_INT.readPrimitive(buffer) != 2_225) {
                    throw new IllegalArgumentException("Unsupported native bundle previews");
                }
                final int identity = Types.VAR_INT.readPrimitive(buffer);
                final int slots = Types.VAR_INT.readPrimitive(buffer);
                final int count = Types.VAR_INT.readPrimitive(buffer);
                if (slots < 0 || slots > 64 || count < 0 || count > slots) {
                    throw new IllegalArgumentException("Invalid native bundle preview count");
                }
                final Map<Integer, Preview> entries = new HashMap<>();
                for (int entry = 0; entry < count; entry++) {
                    final int slot = Types.VAR_INT.readPrimitive(buffer);
                    // Duplicate slots are refused here, because the map would otherwise silently
                    // keep only the last one.
                    if (slot < 0 || slot >= slots || entries.containsKey(slot)) {
                        throw new IllegalArgumentException("Invalid native bundle preview source");
                    }
                    final String name = Types.STRING.read(buffer);
                    final int length = Types.VAR_INT.readPrimitive(buffer);
                    // The item is read from a slice of exactly length bytes, and anything the item
                    // type leaves unread in that slice is rejected. This keeps one item from
                    // spilling into the next entry.
                    if (length <= 0 || length > buffer.readableBytes()) {
                        throw new IllegalArgumentException("Invalid native bundle preview length");
                    }
                    final ByteBuf encoded = buffer.readSlice(length);
                    final Item item = itemType.get().read(encoded);
                    if (encoded.isReadable()) {
                        throw new IllegalArgumentException("Trailing native bundle item data");
                    }
                    entries.put(slot, new Preview(name, item));
                }
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Trailing native bundle preview data");
                }
                return new NativeBundleTooltipItems(identity, slots, entries);
            }

            @Override
            public void write(final ByteBuf buffer, final NativeBundleTooltipItems value) {
                final ByteBuf encoded = Unpooled.buffer(256, MAX_BYTES);
                try {
                    Types.VAR_INT.writePrimitive(encoded, 1);
                    Types.VAR_INT.writePrimitive(encoded, 2_225);
                    Types.VAR_INT.writePrimitive(encoded, value.identity);
                    Types.VAR_INT.writePrimitive(encoded, value.slots);
                    Types.VAR_INT.writePrimitive(encoded, value.entries.size());
                    // Entries are written in ascending slot order through a TreeMap, so equal
                    // contents always encode to the same bytes.
                    for (final Map.Entry<Integer, Preview> entry : new TreeMap<>(value.entries).entrySet()) {
                        Types.VAR_INT.writePrimitive(encoded, entry.getKey());
                        Types.STRING.write(encoded, entry.getValue().primaryName);
                        // Each item is encoded into its own buffer first, because its byte length
                        // must be written before the item bytes.
                        final ByteBuf itemBytes = Unpooled.buffer(256, MAX_BYTES);
                        try {
                            itemType.get().write(itemBytes, entry.getValue().item);
                            Types.VAR_INT.writePrimitive(encoded, itemBytes.readableBytes());
                            encoded.writeBytes(itemBytes);
                        } finally {
                            itemBytes.release();
                        }
                    }
                    // The whole payload is built in a scratch buffer and copied out only once
                    // complete, so a failure leaves the target buffer untouched.
                    buffer.writeBytes(encoded);
                } catch (final IndexOutOfBoundsException oversized) {
                    throw new IllegalArgumentException("Native bundle previews exceed the payload limit", oversized);
                } finally {
                    encoded.release();
                }
            }
        };
    }

    public record Preview(String primaryName, Item item) {

        /**
         * The name must be encodable as UTF-8 and at most 8192 bytes long. The item must be
         * non-empty, with an amount from 1 to 255, the same range the tooltip amounts allow.
         */
        public Preview {
            if (primaryName == null
                || !StandardCharsets.UTF_8.newEncoder().canEncode(primaryName)
                || primaryName.getBytes(StandardCharsets.UTF_8).length > 8_192
                || item == null
                || item.isEmpty()
                || item.amount() <= 0
                || item.amount() > 255) {
                throw new IllegalArgumentException("Invalid native bundle item preview");
            }
            // The record stores a copy of the item, and item() returns a further copy, so changes
            // made through a caller's reference do not reach the stored item.
            item = item.copy();
        }

        @Override
        public Item item() {
            return this.item.copy();
        }

    }

}
