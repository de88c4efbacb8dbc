/*
 * Defines the client-bound player inventory message and its wire form. The compact constructor
 * validates the identity fields, the JSON snapshot and both item maps, and stores copies. TYPE
 * writes a fixed header, the snapshot and two item maps, then reads them back through the same
 * constructor checks. state and ui decode the snapshot again on each call, since the record keeps
 * only the text.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.util.GsonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.PlayerInventoryUi;

/**
 * The player inventory (or crafting table) screen as published to the client: the UI context it
 * was built for, the Java menu, the opening, container generation and revision it belongs to,
 * the state as JSON, one preview item per recipe cell and the ghost items of the crafting grid.
 * Starts with the var-ints 1 and 2225 and is at most 1 MiB.
 */
public record NativePlayerInventoryMessage(int context, int menuId, long opening, long generation, long revision, String snapshot,
                                           Map<Integer, Item> items, Map<Integer, Item> craftingPreview) {

    public static final String CHANNEL = "viabedrock:native_player_inventory_inputs_v1";
    /**
     * This limit caps the whole payload when it is read and when it is written.
     */
    public static final int MAX_PAYLOAD_BYTES = 1_048_576;
    /**
     * Room left for the header fields next to the snapshot text.
     */
    private static final int HEADER_RESERVE = 64;
    /**
     * Limit for each item map, checked when reading and in copy.
     */
    private static final int MAX_ITEMS = 4096;
    /**
     * Crafting ghost keys must fall within 0..45.
     */
    private static final int MENU_SLOTS = 46;

    public static final Type<NativePlayerInventoryMessage> TYPE = new Type<>(NativePlayerInventoryMessage.class) {
        @Override
        public NativePlayerInventoryMessage read(final ByteBuf buffer) {
            // The size check comes before any read. The two leading var-ints must match exactly,
            // so any other header values are refused.
            if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native player inventory message");
            }
            // Arguments are evaluated left to right, matching the write order; the constructor
            // then applies all its validation to the decoded values.
            final NativePlayerInventoryMessage message = new NativePlayerInventoryMessage(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                readString(buffer),
                readItems(buffer),
                readItems(buffer)
            );
            // Bytes left after the second item map do not fit this layout and are refused.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native player inventory data");
            return message;
        }

        @Override
        public void write(final ByteBuf buffer, final NativePlayerInventoryMessage value) {
            // Encoded into a capped scratch buffer first, so an oversized message fails before
            // anything reaches the outgoing buffer.
            final ByteBuf encoded = Unpooled.buffer(256, MAX_PAYLOAD_BYTES);
            try {
                Types.VAR_INT.writePrimitive(encoded, 1);
                Types.VAR_INT.writePrimitive(encoded, 2225);
                Types.VAR_INT.writePrimitive(encoded, value.context);
                Types.VAR_INT.writePrimitive(encoded, value.menuId);
                Types.VAR_LONG.writePrimitive(encoded, value.opening);
                Types.VAR_LONG.writePrimitive(encoded, value.generation);
                Types.VAR_LONG.writePrimitive(encoded, value.revision);
                // The length prefix counts UTF-8 bytes, not characters.
                final byte[] snapshot = value.snapshot.getBytes(StandardCharsets.UTF_8);
                Types.VAR_INT.writePrimitive(encoded, snapshot.length);
                encoded.writeBytes(snapshot);
                writeItems(encoded, value.items);
                writeItems(encoded, value.craftingPreview);
                // The message is copied to the outgoing buffer only after all of it has fitted.
                buffer.writeBytes(encoded);
            } catch (final IndexOutOfBoundsException oversized) {
                throw new IllegalArgumentException("Native player inventory exceeds the payload limit", oversized);
            } finally {
                // The scratch buffer is released on every path, including failure.
                encoded.release();
            }
        }
    };

    /**
     * The state must parse, there must be exactly one preview per recipe cell, and crafting ghosts
     * may only sit on the 46 menu slots. Every item is a non-empty stack of 1 to 255 and is
     * stored as a copy.
     */
    public NativePlayerInventoryMessage {
        // context must be at least 1, menuId must fit 0..255 and revision must be positive, while
        // opening and generation may be 0.
        if (context < 1 || menuId < 0 || menuId > 255 || opening < 0L || generation < 0L || revision <= 0L || snapshot == null || items == null || craftingPreview == null) {
            throw new IllegalArgumentException("Invalid native player inventory identity");
        }
        // The cap leaves HEADER_RESERVE bytes for the header. canEncode rejects text such as an
        // unpaired surrogate, which getBytes would silently replace.
        if (snapshot.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES - HEADER_RESERVE || !StandardCharsets.UTF_8.newEncoder().canEncode(snapshot)) {
            throw new IllegalArgumentException("Invalid native player inventory state text");
        }
        // The snapshot is parsed here only to validate it; the decoded state is not kept.
        final PlayerInventoryUi.State state = decode(snapshot);
        // Previews must cover exactly the recipe cell ids, so a missing or an extra key fails.
        if (!items.keySet().equals(state.cells().stream().map(PlayerInventoryUi.Cell::id).collect(Collectors.toSet()))) {
            throw new IllegalArgumentException("Native player inventory previews differ from its recipe cells");
        }
        if (craftingPreview.keySet().stream().anyMatch(slot -> slot < 0 || slot >= MENU_SLOTS)) {
            throw new IllegalArgumentException("Invalid native player inventory crafting slot");
        }
        // copy also enforces MAX_ITEMS and the per-item rules, and it makes both maps
        // unmodifiable.
        items = copy(items);
        craftingPreview = copy(craftingPreview);
    }

    public PlayerInventoryUi.State state() {
        return decode(this.snapshot);
    }

    /**
     * The authored screen for this message's family, with its own retained bindings.
     */
    public PlayerInventoryUi ui(final JsonUiProgram program) {
        // The decoded state's workbench value selects the screen family.
        return PlayerInventoryUi.forContext(program, this.state().workbench());
    }

    @Override
    public Map<Integer, Item> items() {
        // Each call returns a new map of copied items.
        return copy(this.items);
    }

    @Override
    public Map<Integer, Item> craftingPreview() {
        return copy(this.craftingPreview);
    }

    private static PlayerInventoryUi.State decode(final String snapshot) {
        final PlayerInventoryUi.State state;
        try {
            state = GsonUtil.getGson().fromJson(snapshot, PlayerInventoryUi.State.class);
        } catch (final JsonParseException | IllegalStateException | NullPointerException invalid) {
            throw new IllegalArgumentException("Invalid native player inventory state", invalid);
        }
        // Gson returns null for empty text, so that case is refused here.
        if (state == null) throw new IllegalArgumentException("Missing native player inventory state");
        return state;
    }

    private static Map<Integer, Item> copy(final Map<Integer, Item> items) {
        // Oversized maps are refused before any item is copied.
        if (items.size() > MAX_ITEMS) throw new IllegalArgumentException("Too many native player inventory items");
        final Map<Integer, Item> copy = new HashMap<>();
        items.forEach((id, item) -> {
            // A null key or item, a negative identifier, an empty item, or an amount above 255 is
            // refused.
            if (id == null || item == null || item.identifier() < 0 || item.isEmpty() || item.amount() > 255) {
                throw new IllegalArgumentException("Invalid native player inventory item");
            }
            copy.put(id, item.copy());
        });
        // Map.copyOf returns an unmodifiable map.
        return Map.copyOf(copy);
    }

    private static String readString(final ByteBuf buffer) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        // The length is checked before decoding, so a length past the buffer's end fails as an
        // argument error.
        if (length < 0 || length > buffer.readableBytes()) throw new IllegalArgumentException("Invalid native player inventory text length");
        try {
            // REPORT makes bad byte sequences throw instead of turning into replacement
            // characters. nioBuffer with an explicit index does not move readerIndex, so skipBytes
            // follows a successful decode.
            final String value = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(buffer.nioBuffer(buffer.readerIndex(), length)).toString();
            buffer.skipBytes(length);
            return value;
        } catch (final CharacterCodingException invalid) {
            throw new IllegalArgumentException("Invalid native player inventory UTF-8", invalid);
        }
    }

    /**
     * A count, then per entry its key and the item's byte length before the item, so each item is
     * read from its own slice and must use it up.
     */
    private static Map<Integer, Item> readItems(final ByteBuf buffer) {
        final int count = Types.VAR_INT.readPrimitive(buffer);
        // Counts above MAX_ITEMS are refused before any entry is read.
        if (count < 0 || count > MAX_ITEMS) throw new IllegalArgumentException("Invalid native player inventory item count");
        final Map<Integer, Item> items = new HashMap<>();
        for (int index = 0; index < count; index++) {
            final int id = Types.VAR_INT.readPrimitive(buffer);
            final int length = Types.VAR_INT.readPrimitive(buffer);
            // Duplicate keys, zero lengths and lengths past the end of the buffer are refused.
            if (items.containsKey(id) || length <= 0 || length > buffer.readableBytes()) {
                throw new IllegalArgumentException("Invalid native player inventory item entry");
            }
            // readSlice moves the outer reader past the whole item even if the item reader stops
            // early, and the check below turns that case into a failure.
            final ByteBuf itemBytes = buffer.readSlice(length);
            items.put(id, VersionedTypes.V26_3.item.read(itemBytes));
            if (itemBytes.isReadable()) throw new IllegalArgumentException("Trailing native player inventory item data");
        }
        return items;
    }

    /**
     * Keys in ascending order, so equal maps encode to equal bytes.
     */
    private static void writeItems(final ByteBuf buffer, final Map<Integer, Item> items) {
        Types.VAR_INT.writePrimitive(buffer, items.size());
        for (final int id : items.keySet().stream().sorted().toList()) {
            Types.VAR_INT.writePrimitive(buffer, id);
            // Each item is encoded alone first so that its byte length can be written before it;
            // this scratch buffer has the same cap as the payload.
            final ByteBuf itemBytes = Unpooled.buffer(64, MAX_PAYLOAD_BYTES);
            try {
                VersionedTypes.V26_3.item.write(itemBytes, items.get(id));
                Types.VAR_INT.writePrimitive(buffer, itemBytes.readableBytes());
                buffer.writeBytes(itemBytes);
            } finally {
                itemBytes.release();
            }
        }
    }
}
