/*
 * Carries one request against an active native cooking control: it moves a quantity between two
 * slots as a draw, tap or retire step. It is encoded as a versioned payload with a size cap. The
 * decoder builds its result through the constructor, so decoded and hand-built actions pass the
 * same checks. The control's mode is not on the wire; the reader always restores it as ACTIVATE,
 * which is also the only mode the constructor allows.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeCookingSourceAction(NativeCookingControl source, int sourceSlot, int destinationSlot, int quantity, Kind kind, long requestSequence) {

    public static final String CHANNEL = "viabedrock:native_cooking_source_v1";
    private static final int VERSION = 1;
    public static final int MAX_ENCODED_BYTES = 104;

    /**
     * Slots must lie in 0 to 38 and differ, quantity must be in 1 to 255, and the request sequence
     * must be above zero; for example, slots 3 and 3 or a quantity of 0 are rejected.
     */
    public NativeCookingSourceAction {
        if (source == null || source.mode() != NativeCookingControl.Mode.ACTIVATE
            || sourceSlot < 0 || sourceSlot >= 39 || destinationSlot < 0 || destinationSlot >= 39
            || sourceSlot == destinationSlot || quantity < 1 || quantity > 255 || kind == null || requestSequence <= 0) {
            throw new IllegalArgumentException("Invalid native cooking source action");
        }
    }

    /**
     * A RETIRE continues a DRAW only when the control, both slots and the quantity match and its
     * sequence is strictly later. A DRAW at sequence 5 followed by a RETIRE at 7 returns true, a
     * RETIRE at 5 returns false, and a null start returns false.
     */
    public boolean continues(final NativeCookingSourceAction start) {
        return start != null && start.kind == Kind.DRAW && this.kind == Kind.RETIRE && this.source.equals(start.source)
            && this.sourceSlot == start.sourceSlot && this.destinationSlot == start.destinationSlot
            && this.quantity == start.quantity && this.requestSequence > start.requestSequence;
    }

    /**
     * Kinds travel as their ordinal, so reordering or inserting constants changes the wire values.
     */
    public enum Kind {DRAW, TAP, RETIRE}

    public static final Type<NativeCookingSourceAction> TYPE = new Type<>(NativeCookingSourceAction.class) {

        @Override
        public NativeCookingSourceAction read(final ByteBuf buffer) {
            // The length cap is checked before any byte is consumed, then the version byte and the
            // fixed 2225 marker must match.
            if (buffer.readableBytes() > MAX_ENCODED_BYTES || buffer.readUnsignedByte() != VERSION || Types.VAR_INT.readPrimitive(buffer) != 2225)
                throw new IllegalArgumentException("Unsupported native cooking source action");
            // Java evaluates these arguments left to right, so their order must match the order in
            // which write emits the six control fields.
            final NativeCookingControl source = new NativeCookingControl(Types.VAR_INT.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), Types.VAR_LONG.readPrimitive(buffer), NativeCookingControl.Mode.ACTIVATE);
            final int sourceSlot = Types.VAR_INT.readPrimitive(buffer);
            final int destinationSlot = Types.VAR_INT.readPrimitive(buffer);
            final int quantity = Types.VAR_INT.readPrimitive(buffer);
            final int kind = buffer.readUnsignedByte();
            // Rejects kind bytes past the last constant instead of letting the array index throw.
            if (kind >= Kind.values().length) throw new IllegalArgumentException("Unknown native cooking source action");
            final NativeCookingSourceAction action = new NativeCookingSourceAction(source, sourceSlot, destinationSlot, quantity,
                Kind.values()[kind], Types.VAR_LONG.readPrimitive(buffer));
            // The payload must end exactly after the request sequence.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native cooking source action fields");
            return action;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingSourceAction action) {
            buffer.writeByte(VERSION);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            final NativeCookingControl source = action.source;
            Types.VAR_INT.writePrimitive(buffer, source.menuId()); Types.VAR_LONG.writePrimitive(buffer, source.sequence());
            Types.VAR_LONG.writePrimitive(buffer, source.updateSequence()); Types.VAR_LONG.writePrimitive(buffer, source.menuRevision());
            Types.VAR_LONG.writePrimitive(buffer, source.inventoryRevision()); Types.VAR_LONG.writePrimitive(buffer, source.cursorRevision());
            Types.VAR_INT.writePrimitive(buffer, action.sourceSlot); Types.VAR_INT.writePrimitive(buffer, action.destinationSlot); Types.VAR_INT.writePrimitive(buffer, action.quantity);
            buffer.writeByte(action.kind.ordinal()); Types.VAR_LONG.writePrimitive(buffer, action.requestSequence);
        }
    };
}
