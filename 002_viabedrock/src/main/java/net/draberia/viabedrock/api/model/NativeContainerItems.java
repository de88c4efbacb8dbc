/*
 * Sends container item slots for a menu as one or more payloads that each stay within
 * MAX_PAYLOAD_BYTES. The messages factory measures each entry with encodedSize and splits a
 * slot-ordered list into records. TYPE writes each record as header varints, identity fields, the
 * reset flag and count-prefixed slot and item pairs. The constructor checks slot order for every
 * record, so split chunks and decoded payloads must obey the same rule.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

public record NativeContainerItems(int menuId, long sequence, int containerSlots, boolean reset, List<Entry> entries) {

    public static final String CHANNEL = "viabedrock:native_container_items_v1";
    public static final int MAX_PAYLOAD_BYTES = 1 << 20;
    private static final int HEADER_RESERVE = 64;
    public static final Type<NativeContainerItems> TYPE = new Type<>(NativeContainerItems.class) {
        @Override
        public NativeContainerItems read(final ByteBuf buffer) {
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native container items");
            }
            final int menuId = Types.VAR_INT.readPrimitive(buffer);
            final long sequence = Types.VAR_LONG.readPrimitive(buffer);
            final int containerSlots = Types.VAR_INT.readPrimitive(buffer);
            final boolean reset = buffer.readBoolean();
            final int count = Types.VAR_INT.readPrimitive(buffer);
            // The count is bounded by containerSlots and by 1024 before the ArrayList is
            // allocated, so a large count never sizes the list.
            if (count < 0 || count > containerSlots || count > 1024) {
                throw new IllegalArgumentException("Invalid native container item count");
            }
            final List<Entry> entries = new ArrayList<>(count);
            for (int index = 0; index < count; index++) {
                entries.add(new Entry(Types.VAR_INT.readPrimitive(buffer), VersionedTypes.V26_3.item.read(buffer)));
            }
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native container items");
            return new NativeContainerItems(menuId, sequence, containerSlots, reset, entries);
        }

        @Override
        public void write(final ByteBuf buffer, final NativeContainerItems value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.menuId);
            Types.VAR_LONG.writePrimitive(buffer, value.sequence);
            Types.VAR_INT.writePrimitive(buffer, value.containerSlots);
            buffer.writeBoolean(value.reset);
            Types.VAR_INT.writePrimitive(buffer, value.entries.size());
            for (final Entry entry : value.entries) writeEntry(buffer, entry);
        }
    };

    public NativeContainerItems {
        if (menuId < 0 || menuId > 255 || sequence <= 0 || entries == null) {
            throw new IllegalArgumentException("Invalid native container items identity");
        }
        ContainerUi.Kind.LOGICAL_CHEST.validateContainerSlots(containerSlots);
        // The copy matters for messages: it passes its own mutable list and clears that list right
        // after building a record.
        entries = List.copyOf(entries);
        int previous = -1;
        for (final Entry entry : entries) {
            // Slots must rise strictly and stay below containerSlots. Because previous starts at
            // -1, slot 0 is accepted. With containerSlots 9, the slots 0, 3, 8 pass, while 3, 3 or
            // a slot of 9 throws.
            if (entry.slot <= previous || entry.slot >= containerSlots) {
                throw new IllegalArgumentException("Native container item slots must increase within the container");
            }
            previous = entry.slot;
        }
    }

    public static List<NativeContainerItems> messages(final int menuId, final long sequence, final int containerSlots, final boolean reset, final List<Entry> entries) {
        final List<NativeContainerItems> messages = new ArrayList<>();
        final List<Entry> current = new ArrayList<>();
        // Each message starts at HEADER_RESERVE bytes before any entry is counted. For example,
        // three entries of 400,000 bytes give running totals of 64, 400,064 and 800,064. The third
        // entry would reach 1,200,064, which is over 1,048,576, so the first two are flushed and
        // the third starts a second message.
        int bytes = HEADER_RESERVE;
        for (final Entry entry : entries) {
            final int size = encodedSize(entry);
            if (size > MAX_PAYLOAD_BYTES - HEADER_RESERVE) {
                throw new IllegalArgumentException("Native container item exceeds the payload limit");
            }
            if (bytes + size > MAX_PAYLOAD_BYTES && !current.isEmpty()) {
                // Only the first emitted message keeps reset. Every later chunk carries false.
                messages.add(new NativeContainerItems(menuId, sequence, containerSlots, reset && messages.isEmpty(), current));
                current.clear();
                bytes = HEADER_RESERVE;
            }
            current.add(entry);
            bytes += size;
        }
        // With no entries, a reset request still yields one empty message. No entries and no reset
        // returns an empty list.
        if (!current.isEmpty() || (messages.isEmpty() && reset)) {
            messages.add(new NativeContainerItems(menuId, sequence, containerSlots, reset && messages.isEmpty(), current));
        }
        return List.copyOf(messages);
    }

    private static int encodedSize(final Entry entry) {
        // Measures an entry by fully encoding it into a temporary heap buffer. The finally block
        // releases the buffer even if the item writer throws.
        final ByteBuf buffer = Unpooled.buffer();
        try {
            writeEntry(buffer, entry);
            return buffer.readableBytes();
        } finally {
            buffer.release();
        }
    }

    private static void writeEntry(final ByteBuf buffer, final Entry entry) {
        Types.VAR_INT.writePrimitive(buffer, entry.slot);
        // A null item is written as StructuredItem.empty(), so entries with a null item can still
        // be encoded.
        VersionedTypes.V26_3.item.write(buffer, entry.item == null ? StructuredItem.empty() : entry.item);
    }

    public record Entry(int slot, Item item) {
    }
}
