/*
 * Describes one step of a press-and-hold on a cooking menu slot, tied to the ACTIVATE control it
 * was issued under, and TYPE encodes it. A hold begins with a START action, and continues matches
 * a later COMPLETE or RETIRE to that START. Construction enforces the slot, phase and quantity
 * rules. Read rebuilds the embedded control in ACTIVATE mode, so decoded values face the same
 * rules.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeCookingHoldAction(
    NativeCookingControl source,
    int slot,
    Phase phase,
    int quantity,
    long requestSequence) {

    public static final String CHANNEL = "viabedrock:native_cooking_hold_v1";
    /**
     * Cap on a whole encoded hold. NativeCookingHoldResult allows one extra byte on top of it for
     * its flag.
     */
    public static final int MAX_ENCODED_BYTES = 96;

    public NativeCookingHoldAction {
        // Slot must be 0 to 38. A COMPLETE must carry a quantity from 1 to 255, while START and
        // RETIRE must carry exactly 0; for example, COMPLETE with 0 or RETIRE with 3 both throw.
        if (source == null
            || source.mode() != NativeCookingControl.Mode.ACTIVATE
            || slot < 0 || slot >= 39
            || phase == null
            || requestSequence <= 0
            || (phase == Phase.COMPLETE ? quantity < 1 || quantity > 255 : quantity != 0)) {
            throw new IllegalArgumentException("Invalid native cooking hold");
        }
    }

    /**
     * Phase is sent as its ordinal, so the order of these constants is part of the encoding.
     */
    public enum Phase {
        START,
        COMPLETE,
        RETIRE
    }

    /**
     * True only when start is a START and this is a later non-START step for an equal control
     * identity and the same slot, with a strictly higher request sequence. For example, a START at
     * sequence 5 followed by a COMPLETE at 6 on the same slot matches, but sequence 5 or a
     * different slot does not.
     */
    public boolean continues(final NativeCookingHoldAction start) {
        return start != null && start.phase == Phase.START && phase != Phase.START
            && source.equals(start.source) && slot == start.slot
            && requestSequence > start.requestSequence;
    }

    public static final Type<NativeCookingHoldAction> TYPE = new Type<>(NativeCookingHoldAction.class) {
        @Override
        public NativeCookingHoldAction read(final ByteBuf buffer) {
            // Same header as the bundle action: the size cap is checked first, then byte 1 and
            // var-int 2225.
            if (buffer.readableBytes() > MAX_ENCODED_BYTES
                || buffer.readUnsignedByte() != 1
                || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported native cooking hold");
            }
            final NativeCookingControl source = new NativeCookingControl(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                NativeCookingControl.Mode.ACTIVATE
            );
            final int slot = Types.VAR_INT.readPrimitive(buffer);
            // Unknown phase ordinals are rejected before indexing Phase.values().
            final int phaseOrdinal = buffer.readUnsignedByte();
            if (phaseOrdinal >= Phase.values().length) {
                throw new IllegalArgumentException("Unknown native cooking hold phase");
            }
            // Quantity and request sequence are read in argument order, and then the constructor
            // applies the phase-dependent quantity rule.
            final NativeCookingHoldAction action = new NativeCookingHoldAction(
                source,
                slot,
                Phase.values()[phaseOrdinal],
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer)
            );
            if (buffer.isReadable()) {
                throw new IllegalArgumentException("Trailing native cooking hold fields");
            }
            return action;
        }

        @Override
        public void write(final ByteBuf buffer, final NativeCookingHoldAction action) {
            buffer.writeByte(1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            final NativeCookingControl source = action.source;
            Types.VAR_INT.writePrimitive(buffer, source.menuId());
            Types.VAR_LONG.writePrimitive(buffer, source.sequence());
            Types.VAR_LONG.writePrimitive(buffer, source.updateSequence());
            Types.VAR_LONG.writePrimitive(buffer, source.menuRevision());
            Types.VAR_LONG.writePrimitive(buffer, source.inventoryRevision());
            Types.VAR_LONG.writePrimitive(buffer, source.cursorRevision());
            Types.VAR_INT.writePrimitive(buffer, action.slot);
            buffer.writeByte(action.phase.ordinal());
            Types.VAR_INT.writePrimitive(buffer, action.quantity);
            Types.VAR_LONG.writePrimitive(buffer, action.requestSequence);
        }
    };
}
