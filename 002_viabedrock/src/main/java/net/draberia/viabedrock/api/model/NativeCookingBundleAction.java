/*
 * Carries one bundle input made while a cooking menu is active, tied to the NativeCookingControl
 * identity it was issued under, and TYPE moves it to and from a byte buffer. The constructor
 * rejects any source not in ACTIVATE mode and any request sequence that is not positive, then
 * hands the remaining fields to NativeBundleAction.validateInput. Decoded and directly built
 * instances therefore pass the same checks. Read consumes fields in exactly the order write emits
 * them.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeCookingBundleAction(
    NativeCookingControl source,
    String collection,
    int index,
    NativeBundleAction.Kind kind,
    int tooltipMode,
    int selectedCell,
    long requestSequence) {

    /**
     * Channel name under which these encoded actions travel.
     */
    public static final String CHANNEL = "viabedrock:native_cooking_bundle_v1";
    /**
     * Upper bound on a whole encoded action. Read checks it before consuming any byte, and
     * NativeCookingBundleResult derives its own length limit from it.
     */
    public static final int MAX_ENCODED_BYTES = 256;

    public NativeCookingBundleAction {
        // The source's mode is not encoded, so read always rebuilds it as ACTIVATE. A DEACTIVATE
        // source cannot be held in this record, so it can never be written either.
        if (source == null || source.mode() != NativeCookingControl.Mode.ACTIVATE || requestSequence <= 0) {
            throw new IllegalArgumentException("Invalid native cooking bundle authority");
        }
        NativeBundleAction.validateInput(collection, index, kind, tooltipMode, selectedCell);
    }

    public static final Type<NativeCookingBundleAction> TYPE = new Type<>(NativeCookingBundleAction.class) {
        @Override
        public NativeCookingBundleAction read(final ByteBuf buffer) {
            // Size is checked first, so an oversized buffer is refused before any parsing. After
            // that, a leading byte of 1 and then a var-int of 2225 must follow, checked in that
            // order because the || short-circuits.
            if (buffer.readableBytes() > MAX_ENCODED_BYTES
                || buffer.readUnsignedByte() != 1
                || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native cooking bundle input");
            }
            // The six identity fields come in the same order as NativeCookingControl's own
            // encoding, without its header or mode byte. The NativeCookingControl constructor then
            // range-checks them.
            final NativeCookingControl source = new NativeCookingControl(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                NativeCookingControl.Mode.ACTIVATE
            );
            final String collection = Types.STRING.read(buffer);
            final int index = Types.VAR_INT.readPrimitive(buffer);
            // Kind travels as its enum ordinal, so reordering or inserting NativeBundleAction.Kind
            // constants changes the meaning of existing bytes. An ordinal past the last constant
            // is rejected here rather than failing on the array index.
            final int kind = buffer.readUnsignedByte();
            if (kind >= NativeBundleAction.Kind.values().length) {
                throw new IllegalArgumentException("Unknown native cooking bundle input kind");
            }
            // Arguments are evaluated left to right, so tooltip mode, selected cell and request
            // sequence are read in write's order before the constructor validates them.
            final NativeCookingBundleAction action = new NativeCookingBundleAction(
                source,
                collection,
                index,
                NativeBundleAction.Kind.values()[kind],
                buffer.readUnsignedByte(),
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer)
            );
            // Leftover bytes after the request sequence mean a different layout, so they are
            // refused rather than ignored.
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native cooking bundle input");
            }
            return action;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingBundleAction action) {
            buffer.writeByte(1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            final NativeCookingControl source = action.source;
            Types.VAR_INT.writePrimitive(buffer, source.menuId());
            Types.VAR_LONG.writePrimitive(buffer, source.sequence());
            Types.VAR_LONG.writePrimitive(buffer, source.updateSequence());
            Types.VAR_LONG.writePrimitive(buffer, source.menuRevision());
            Types.VAR_LONG.writePrimitive(buffer, source.inventoryRevision());
            Types.VAR_LONG.writePrimitive(buffer, source.cursorRevision());
            Types.STRING.write(buffer, action.collection);
            Types.VAR_INT.writePrimitive(buffer, action.index);
            // tooltipMode goes out as a single byte, and read gives it back as a value from 0 to
            // 255.
            buffer.writeByte(action.kind.ordinal())
                .writeByte(action.tooltipMode);
            Types.VAR_INT.writePrimitive(buffer, action.selectedCell);
            Types.VAR_LONG.writePrimitive(buffer, action.requestSequence);
        }
    };
}
