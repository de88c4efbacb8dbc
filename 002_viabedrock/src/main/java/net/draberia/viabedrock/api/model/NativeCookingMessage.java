/*
 * Carries one cooking-menu state between endpoints: a JSON snapshot of a CookingUi.MenuView,
 * identity and revision counters, and one preview Item per catalog recipe. Messages come either
 * from create, built from a live view, or from the codec's read, and both paths end in the compact
 * constructor. The constructor re-parses the snapshot through decodeView and requires the preview
 * ids to match the catalog ids exactly. The wire form is two fixed leading varints, the counters,
 * the snapshot, then the previews in ascending id order, each with its own byte length; read
 * enforces that layout and rejects leftover bytes.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.util.GsonUtil;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;

public record NativeCookingMessage(int context, int menuId, long sequence, long updateSequence, long menuRevision,
                                   long inventoryRevision, long cursorRevision, String snapshot,
                                   Map<Integer, Item> recipeItems) {

    public static final String CHANNEL = "viabedrock:native_cooking_inputs_v1";
    /**
     * Upper bound for a whole encoded message. Read checks it against the readable bytes, and
     * write uses it as the capacity of the scratch buffer.
     */
    public static final int MAX_PAYLOAD_BYTES = 1_048_576;
    /**
     * Bytes set aside for the header fields, so the snapshot may take at most 1,048,576 − 64 =
     * 1,048,512 UTF-8 bytes, both in the constructor and in readString.
     */
    private static final int HEADER_RESERVE = 64;
    public static final int MAX_RECIPE_ITEMS = 4096;
    /**
     * The default codec uses the V26_3 item type; because it is passed as a supplier, the item
     * type is fetched only when a preview item is actually read or written.
     */
    public static final Type<NativeCookingMessage> TYPE = codec(() -> VersionedTypes.V26_3.item);

    /**
     * Builds the wire codec around the supplied item type, which is fetched anew for each preview
     * item in both directions.
     */
    static Type<NativeCookingMessage> codec(final Supplier<Type<Item>> itemType) {
        return new Type<>(NativeCookingMessage.class) {
            @Override
            public NativeCookingMessage read(ByteBuf buffer) {
                // Rejects oversized input before parsing anything. The || chain short-circuits, so
                // the second fixed varint is read only when the first one matched.
                if (buffer.readableBytes() > MAX_PAYLOAD_BYTES || Types.VAR_INT.readPrimitive(buffer) != 1
                        || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                    throw new IllegalArgumentException("Unsupported native cooking message");
                }
                // Fields come in the order writeMessage emits them; their ranges are checked later
                // by the constructor, not here.
                final int context = Types.VAR_INT.readPrimitive(buffer);
                final int menuId = Types.VAR_INT.readPrimitive(buffer);
                final long sequence = Types.VAR_LONG.readPrimitive(buffer);
                final long updateSequence = Types.VAR_LONG.readPrimitive(buffer);
                final long menuRevision = Types.VAR_LONG.readPrimitive(buffer);
                final long inventoryRevision = Types.VAR_LONG.readPrimitive(buffer);
                final long cursorRevision = Types.VAR_LONG.readPrimitive(buffer);
                final String snapshot = readString(buffer);
                // A count outside 0–4096 is refused before any map is allocated or entry is read.
                final int count = Types.VAR_INT.readPrimitive(buffer);
                if (count < 0 || count > MAX_RECIPE_ITEMS) {
                    throw new IllegalArgumentException("Invalid native cooking preview count");
                }
                final Map<Integer, Item> items = new HashMap<>();
                for (int index = 0; index < count; index++) {
                    final int id = Types.VAR_INT.readPrimitive(buffer);
                    final int length = Types.VAR_INT.readPrimitive(buffer);
                    // Each preview needs a non-negative id not already seen and a positive length
                    // that fits in the remaining bytes. For example, length 40 with 30 bytes left
                    // is rejected before slicing.
                    if (id < 0 || items.containsKey(id) || length <= 0 || length > buffer.readableBytes()) {
                        throw new IllegalArgumentException("Invalid native cooking preview identity or length");
                    }
                    // Reading the item from a slice keeps a bad item encoding from consuming the
                    // next entry's bytes, and the check below requires the item reader to use the
                    // slice exactly.
                    final ByteBuf itemBytes = buffer.readSlice(length);
                    final Item item = itemType.get().read(itemBytes);
                    if (itemBytes.isReadable()) {
                        throw new IllegalArgumentException("Trailing native cooking preview data");
                    }
                    items.put(id, item);
                }
                // Anything after the last preview means the layout did not match.
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Trailing native cooking data");
                }
                // The constructor then checks the snapshot and cross-checks the previews against
                // its catalog, so a well-formed but inconsistent message still fails here.
                return new NativeCookingMessage(
                    context,
                    menuId,
                    sequence,
                    updateSequence,
                    menuRevision,
                    inventoryRevision,
                    cursorRevision,
                    snapshot,
                    items
                );
            }

            @Override
            public void write(ByteBuf buffer, NativeCookingMessage value) {
                // Encodes into a scratch buffer whose maximum capacity is MAX_PAYLOAD_BYTES. Netty
                // throws IndexOutOfBoundsException when a write would grow past that, and it is
                // rethrown below as IllegalArgumentException. The target buffer is only written
                // after encoding has finished.
                final ByteBuf encoded = Unpooled.buffer(256, MAX_PAYLOAD_BYTES);
                try {
                    writeMessage(encoded, value, itemType);
                    buffer.writeBytes(encoded);
                } catch (final IndexOutOfBoundsException oversized) {
                    throw new IllegalArgumentException("Native cooking state exceeds the payload limit", oversized);
                } finally {
                    // Released on every path, including failure, because the unpooled buffer is
                    // reference counted.
                    encoded.release();
                }
            }
        };
    }

    /**
     * Checks run in a fixed order: identity ranges, snapshot size and Unicode, snapshot structure,
     * previews against the catalog, each preview item, and last the menu id. The identity ranges
     * are context ≥ 1, menuId 0–255, both sequences ≥ 1 and every revision ≥ 0.
     */
    public NativeCookingMessage {
        if (context < 1 || menuId < 0 || menuId > 255 || sequence <= 0L || updateSequence <= 0L || menuRevision < 0L
                || inventoryRevision < 0L || cursorRevision < 0L || snapshot == null || recipeItems == null) {
            throw new IllegalArgumentException("Invalid native cooking identity");
        }
        // Measures UTF-8 bytes, not chars. For example, 600,000 three-byte characters make
        // 1,800,000 bytes and fail.
        if (snapshot.getBytes(StandardCharsets.UTF_8).length > MAX_PAYLOAD_BYTES - HEADER_RESERVE) {
            throw new IllegalArgumentException("Native cooking state exceeds the payload limit");
        }
        // canEncode is false for a string holding an unpaired surrogate, which getBytes in
        // writeString would not reproduce faithfully.
        if (!StandardCharsets.UTF_8.newEncoder().canEncode(snapshot)) {
            throw new IllegalArgumentException("Invalid native cooking Unicode");
        }
        final CookingUi.MenuView view = decodeView(snapshot);
        // Recipe ids from the snapshot's catalog; duplicate ids collapse into one set member.
        final Set<Integer> recipeIds = view.book().catalog().stream()
            .map(CookingUi.Recipe::id)
            .collect(Collectors.toSet());
        // Preview keys must equal the catalog id set exactly. With catalog {3, 7}, previews for
        // {3} or for {3, 7, 9} both fail.
        if (recipeItems.size() > MAX_RECIPE_ITEMS || !recipeItems.keySet().equals(recipeIds)) {
            throw new IllegalArgumentException("Native cooking previews differ from the authoritative catalog");
        }
        final Map<Integer, Item> ownedItems = new HashMap<>();
        for (final Map.Entry<Integer, Item> entry : recipeItems.entrySet()) {
            final Item item = entry.getValue();
            // Each preview must be a real, non-empty item with an amount of 1–255.
            if (item == null || item.identifier() < 0 || item.isEmpty() || item.amount() <= 0 || item.amount() > 255) {
                throw new IllegalArgumentException("Invalid native cooking recipe preview");
            }
            // Stores copies, so later changes to the caller's items cannot reach this message.
            ownedItems.put(entry.getKey(), item.copy());
        }
        // Replaces the component with an immutable map of those copies.
        recipeItems = Map.copyOf(ownedItems);
        // The menuId must agree with the snapshot's own menuId; create meets this by taking menuId
        // from the view.
        if (view.menuId() != menuId) {
            throw new IllegalArgumentException("Native cooking state belongs to another presentation");
        }
    }

    /**
     * Builds a message from a live view. It requires that ui presents the view's family,
     * serializes the view with the shared Gson into the snapshot, and takes menuId from the view.
     */
    public static NativeCookingMessage create(final int context, final CookingUi ui, final CookingUi.MenuView view,
                                              final long sequence, final long updateSequence,
                                              final long menuRevision, final long inventoryRevision,
                                              final long cursorRevision, final Map<Integer, Item> recipeItems) {
        if (!ui.presents(view.family())) {
            throw new IllegalArgumentException("Missing native cooking host");
        }
        return new NativeCookingMessage(context, view.menuId(), sequence, updateSequence, menuRevision,
            inventoryRevision, cursorRevision, GsonUtil.getGson().toJson(view), recipeItems);
    }

    /**
     * Re-decodes the snapshot, then builds a CookingUi for the snapshot's family and title against
     * the given program.
     */
    public CookingUi ui(final JsonUiProgram program) {
        final CookingUi.MenuView view = view();
        return CookingUi.forContext(program, view.family(), view.title());
    }

    /**
     * Returns fresh item copies in a new immutable map on every call, so changing the returned
     * items leaves this message unchanged.
     */
    @Override
    public Map<Integer, Item> recipeItems() {
        final Map<Integer, Item> copy = new HashMap<>();
        this.recipeItems.forEach((id, item) -> copy.put(id, item.copy()));
        return Map.copyOf(copy);
    }

    /**
     * Returns a copy of a single recipe preview, or null if there is none for the id.
     */
    public Item recipeItem(final int id) {
        final Item item = this.recipeItems.get(id);
        return item == null ? null : item.copy();
    }

    /**
     * Writes the layout read expects. Ids are sorted so that equal messages encode to equal bytes
     * whatever the map's iteration order.
     */
    private static void writeMessage(ByteBuf buffer, final NativeCookingMessage value,
                                     final Supplier<Type<Item>> itemType) {
        Types.VAR_INT.writePrimitive(buffer, 1);
        Types.VAR_INT.writePrimitive(buffer, 2225);
        Types.VAR_INT.writePrimitive(buffer, value.context);
        Types.VAR_INT.writePrimitive(buffer, value.menuId);
        Types.VAR_LONG.writePrimitive(buffer, value.sequence);
        Types.VAR_LONG.writePrimitive(buffer, value.updateSequence);
        Types.VAR_LONG.writePrimitive(buffer, value.menuRevision);
        Types.VAR_LONG.writePrimitive(buffer, value.inventoryRevision);
        Types.VAR_LONG.writePrimitive(buffer, value.cursorRevision);
        writeString(buffer, value.snapshot);
        Types.VAR_INT.writePrimitive(buffer, value.recipeItems.size());
        for (final int id : value.recipeItems.keySet().stream().sorted().toList()) {
            Types.VAR_INT.writePrimitive(buffer, id);
            // Each item is encoded into its own scratch buffer first, because its byte length has
            // to be written before its bytes.
            final ByteBuf itemBytes = Unpooled.buffer(64, MAX_PAYLOAD_BYTES);
            try {
                itemType.get().write(itemBytes, value.recipeItems.get(id));
                Types.VAR_INT.writePrimitive(buffer, itemBytes.readableBytes());
                buffer.writeBytes(itemBytes);
            } finally {
                itemBytes.release();
            }
        }
    }

    /**
     * Parses and checks the snapshot afresh on every call; nothing is cached, so each call pays
     * for a full JSON parse.
     */
    public CookingUi.MenuView view() {
        return decodeView(this.snapshot);
    }

    /**
     * Checks the snapshot field by field before handing it to Gson, so a missing or mistyped field
     * fails with IllegalArgumentException instead of binding to a default. Most fields are checked
     * for presence and type only, while recipe evaluation must also lie in 0–3.
     */
    private static CookingUi.MenuView decodeView(final String snapshot) {
        final JsonObject value = object(JsonParser.parseString(snapshot));
        integer(value, "menuId");
        string(value, "family");
        final JsonObject title = object(value.get("title"));
        string(title, "raw");
        bool(title, "localize");
        for (final JsonElement entry : array(value, "slots")) {
            final JsonObject slot = object(entry);
            integer(slot, "javaSlot");
            object(slot.get("presentation"));
        }
        object(value.get("cursor"));
        final JsonObject progress = object(value.get("progress"));
        for (final String field : new String[]{"cooking", "burning", "burnDuration", "storedExperience"}) {
            integer(progress, field);
        }
        final JsonObject book = object(value.get("book"));
        for (final String field : new String[]{"layout", "tab", "foodCount", "itemCount", "blockCount"}) {
            integer(book, field);
        }
        bool(book, "forcedRecipeBookLayout");
        bool(book, "filtering");
        string(book, "tabLabel");
        string(book, "searchText");
        final JsonObject selection = object(book.get("selection"));
        string(selection, "collection");
        integer(selection, "index");
        for (final JsonElement entry : array(book, "catalog")) {
            final JsonObject recipe = object(entry);
            integer(recipe, "id");
            integer(recipe, "priority");
            final int evaluation = integer(recipe, "evaluation");
            if (evaluation < 0 || evaluation > 3) {
                throw new IllegalArgumentException("Invalid native cooking recipe evaluation");
            }
            string(recipe, "uniqueId");
            string(recipe, "outputName");
            bool(recipe, "unlocked");
            object(recipe.get("presentation"));
        }
        for (final JsonElement id : array(book, "visibleRecipes")) {
            integer(id);
        }
        // Binding happens only after every structural check above has passed.
        final CookingUi.MenuView view = GsonUtil.getGson().fromJson(value, CookingUi.MenuView.class);
        if (view == null) {
            throw new IllegalArgumentException("Missing native cooking state");
        }
        return view;
    }

    private static JsonObject object(final JsonElement value) {
        if (value == null || !value.isJsonObject()) {
            throw new IllegalArgumentException("Missing native cooking state object");
        }
        return value.getAsJsonObject();
    }

    private static JsonArray array(final JsonObject value, final String field) {
        final JsonElement elements = value.get(field);
        if (elements == null || !elements.isJsonArray()) {
            throw new IllegalArgumentException("Missing native cooking state collection: " + field);
        }
        return elements.getAsJsonArray();
    }

    private static int integer(final JsonObject value, final String field) {
        return integer(value.get(field));
    }

    /**
     * Accepts any JSON number whose value is an exact int, using BigDecimal.intValueExact: 2.0
     * gives 2, while 2.5 or 2147483648 throw.
     */
    private static int integer(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Invalid native cooking state integer");
        }
        try {
            return value.getAsBigDecimal().intValueExact();
        } catch (final ArithmeticException invalid) {
            throw new IllegalArgumentException("Native cooking state integer is not exact", invalid);
        }
    }

    /**
     * Requires a JSON string that can also be encoded as UTF-8, so text that a JSON escape turned
     * into a lone surrogate is rejected.
     */
    private static void string(final JsonObject value, final String field) {
        final JsonElement element = value.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isString()
            || !StandardCharsets.UTF_8.newEncoder().canEncode(element.getAsString())) {
            throw new IllegalArgumentException("Invalid native cooking state text: " + field);
        }
    }

    private static void bool(final JsonObject value, final String field) {
        final JsonElement element = value.get(field);
        if (element == null || !element.isJsonPrimitive() || !element.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Invalid native cooking state flag: " + field);
        }
    }

    /**
     * Reads a varint byte length, then decodes exactly that many bytes as strict UTF-8. Malformed
     * sequences are rejected instead of being replaced.
     */
    private static String readString(final ByteBuf buffer) {
        final int length = Types.VAR_INT.readPrimitive(buffer);
        if (length < 0 || length > MAX_PAYLOAD_BYTES - HEADER_RESERVE || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid native cooking string length");
        }
        try {
            // nioBuffer gives a view that leaves the reader index in place, so the bytes are
            // skipped explicitly only after decoding succeeds.
            final String value = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(buffer.nioBuffer(buffer.readerIndex(), length))
                .toString();
            buffer.skipBytes(length);
            return value;
        } catch (final CharacterCodingException error) {
            throw new IllegalArgumentException("Invalid native cooking UTF-8", error);
        }
    }

    /**
     * Mirror of readString: a varint UTF-8 byte count followed by the bytes. The constructor
     * already keeps that count within readString's limit.
     */
    private static void writeString(final ByteBuf buffer, final String value) {
        final byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        Types.VAR_INT.writePrimitive(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
