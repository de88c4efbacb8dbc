/*
 * Models one bundle input from a client as a record whose constructor checks every field, with two
 * wire codecs built by codec: TYPE for plain input and SELECTION_TYPE for input that names a
 * selected cell. channel() picks the channel from whether selectedCell is set, and write refuses a
 * value whose cell state does not match its codec, so callers must pair channel() with that
 * channel's codec. belongsTo ties an action to a NativePlayerInventoryMessage through menu,
 * opening, generation and revision, and accepts only request numbers above the last one seen.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeBundleAction(int menuId, long opening, long generation, long revision, long request, String collection, int index, Kind kind, int tooltipMode, int selectedCell) {

    public static final String CHANNEL = "viabedrock:native_bundle_input";
    public static final String SELECTION_CHANNEL = "viabedrock:native_bundle_selection";
    public static final Type<NativeBundleAction> TYPE = codec(false);
    public static final Type<NativeBundleAction> SELECTION_TYPE = codec(true);

    /**
     * Plain input without a cell selection; -1 is the only selectedCell value this kind of input
     * accepts.
     */
    public NativeBundleAction(final int menuId, final long opening, final long generation, final long revision, final long request, final String collection, final int index, final Kind kind, final int tooltipMode) {
        this(menuId, opening, generation, revision, request, collection, index, kind, tooltipMode, -1);
    }

    public NativeBundleAction(final int menuId, final long opening, final long generation, final long revision, final long request, final String collection, final int index, final Kind kind, final int tooltipMode, final int selectedCell) {
        // menuId fits one unsigned byte; opening may be zero, while generation, revision and
        // request start at 1.
        if (menuId < 0 || menuId > 0xFF || opening < 0L || generation <= 0L || revision <= 0L || request <= 0L) {
            throw new IllegalArgumentException("Invalid native bundle authority");
        }
        validateInput(collection, index, kind, tooltipMode, selectedCell);
        this.menuId = menuId;
        this.opening = opening;
        this.generation = generation;
        this.revision = revision;
        this.request = request;
        this.collection = collection;
        this.index = index;
        this.kind = kind;
        this.tooltipMode = tooltipMode;
        this.selectedCell = selectedCell;
    }

    /**
     * Shared field rule: collection is 1 to 64 lowercase letters or underscores, index is 0 to
     * 255, and tooltipMode is 0 or 2. A selected cell from 0 to 255 is allowed only on a SECONDARY
     * action with tooltipMode 2; for example SECONDARY, mode 2, cell 7 passes, while PRIMARY with
     * cell 7 throws.
     */
    static void validateInput(final String collection, final int index, final Kind kind, final int tooltipMode, final int selectedCell) {
        if (collection == null || !collection.matches("[a-z_]{1,64}") || index < 0 || index > 0xFF || kind == null || (tooltipMode != 0 && tooltipMode != 2) || selectedCell < -1 || selectedCell > 255 || (selectedCell >= 0 && (kind != Kind.SECONDARY || tooltipMode != 2))) {
            throw new IllegalArgumentException("Invalid native bundle input");
        }
    }

    public String channel() {
        return this.selectedCell >= 0 ? SELECTION_CHANNEL : CHANNEL;
    }

    /**
     * The request must be strictly newer: with lastRequest 5, request 5 is rejected and request 6
     * accepted. A null message never matches.
     */
    public boolean belongsTo(final NativePlayerInventoryMessage message, final long lastRequest) {
        return message != null && this.menuId == message.menuId() && this.opening == message.opening() && this.generation == message.generation() && this.revision == message.revision() && this.request > lastRequest;
    }

    private static Type<NativeBundleAction> codec(final boolean selection) {
        return new Type<>(NativeBundleAction.class) {
            @Override
            public NativeBundleAction read(final ByteBuf buffer) {
                // The size cap is checked before anything is read. The first byte is 1 for TYPE
                // and 2 for SELECTION_TYPE, and it is followed by the fixed var-int 2225.
                if (buffer.readableBytes() > 256 || buffer.readUnsignedByte() != (selection ? 2 : 1) || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                    throw new IllegalArgumentException("Unsupported native bundle input");
                }
                // Arguments are evaluated left to right, so their order is the wire order.
                // Building the record through its constructor applies the same validation as for
                // locally created values.
                final NativeBundleAction action = new NativeBundleAction(
                    Types.VAR_INT.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.VAR_LONG.readPrimitive(buffer),
                    Types.STRING.read(buffer),
                    Types.VAR_INT.readPrimitive(buffer),
                    switch (buffer.readUnsignedByte()) {
                        // Kind is one byte, 0 for PRIMARY and 1 for SECONDARY, matching the
                        // ordinal that write emits.
                        case 0 -> Kind.PRIMARY;
                        case 1 -> Kind.SECONDARY;
                        default -> throw new IllegalArgumentException("Unknown native bundle input kind");
                    },
                    buffer.readUnsignedByte(),
                    selection ? Types.VAR_INT.readPrimitive(buffer) : -1
                );
                // The selection codec needs a real cell; a decoded -1 would otherwise pass as
                // plain input.
                if (selection && action.selectedCell < 0) {
                    throw new IllegalArgumentException("Missing native bundle selection");
                }
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Trailing native bundle input");
                }
                return action;
            }

            @Override
            public void write(final ByteBuf buffer, final NativeBundleAction value) {
                // A selected cell requires SELECTION_TYPE, and no cell requires TYPE.
                if (selection != value.selectedCell >= 0) {
                    throw new IllegalArgumentException("Native bundle input requires its negotiated channel");
                }
                buffer.writeByte(selection ? 2 : 1);
                Types.VAR_INT.writePrimitive(buffer, 2225);
                Types.VAR_INT.writePrimitive(buffer, value.menuId);
                Types.VAR_LONG.writePrimitive(buffer, value.opening);
                Types.VAR_LONG.writePrimitive(buffer, value.generation);
                Types.VAR_LONG.writePrimitive(buffer, value.revision);
                Types.VAR_LONG.writePrimitive(buffer, value.request);
                Types.STRING.write(buffer, value.collection);
                Types.VAR_INT.writePrimitive(buffer, value.index);
                buffer.writeByte(value.kind.ordinal());
                buffer.writeByte(value.tooltipMode);
                if (selection) {
                    Types.VAR_INT.writePrimitive(buffer, value.selectedCell);
                }
            }
        };
    }

    /**
     * Declaration order is the wire encoding, so reordering the constants changes the byte written
     * for each kind.
     */
    public enum Kind {PRIMARY, SECONDARY}

}
