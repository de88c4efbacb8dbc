/*
 * Holds a bitmask of locked controls, where a set bit locks that control, and converts it through
 * a Type using the VAR_INT header 1 then 2225 and a VAR_INT mask. allows decides whether one
 * control is permitted, and filterInput clears the locked bits from a raw input mask.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record PlayerInputPermissions(int locks) {

    public static final String CHANNEL = "viabedrock:input_permissions";
    public static final PlayerInputPermissions NONE = new PlayerInputPermissions(0);
    public static final Type<PlayerInputPermissions> TYPE = new Type<>(PlayerInputPermissions.class) {
        @Override
        public PlayerInputPermissions read(final ByteBuf buffer) {
            if (Types.VAR_INT.readPrimitive(buffer) != 1 || Types.VAR_INT.readPrimitive(buffer) != 2225) {
                throw new IllegalArgumentException("Unsupported input permissions");
            }
            return new PlayerInputPermissions(Types.VAR_INT.readPrimitive(buffer));
        }

        @Override
        public void write(final ByteBuf buffer, final PlayerInputPermissions value) {
            Types.VAR_INT.writePrimitive(buffer, 1);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, value.locks);
        }
    };

    /**
     * Each constant's mask is the bit it occupies in the locks value.
     */
    public enum Control {
        CAMERA(1 << 1),
        MOVEMENT(1 << 2),
        LATERAL_MOVEMENT(1 << 4),
        SNEAK(1 << 5),
        JUMP(1 << 6),
        MOUNT(1 << 7),
        DISMOUNT(1 << 8),
        FORWARD(1 << 9),
        BACKWARD(1 << 10),
        LEFT(1 << 11),
        RIGHT(1 << 12);

        private final int mask;

        Control(final int mask) {
            this.mask = mask;
        }

        public int mask() {
            return this.mask;
        }
    }

    /**
     * Three checks in order: the control's own bit, then a MOVEMENT lock that blocks everything
     * except CAMERA and MOVEMENT, then a LATERAL_MOVEMENT lock on the four directions. Example:
     * locks 4 blocks JUMP but not CAMERA; locks 16 blocks FORWARD but not JUMP.
     */
    public boolean allows(final Control control) {
        if ((this.locks & control.mask()) != 0) {
            return false;
        }
        if (control != Control.CAMERA && control != Control.MOVEMENT && (this.locks & Control.MOVEMENT.mask()) != 0) {
            return false;
        }
        return switch (control) {
            case FORWARD, BACKWARD, LEFT, RIGHT -> (this.locks & Control.LATERAL_MOVEMENT.mask()) == 0;
            default -> true;
        };
    }

    public int filterInput(final int input, final boolean mounted) {
        int filtered = input;
        // The array index is the input bit that gets cleared: FORWARD is bit 0, BACKWARD bit 1,
        // LEFT bit 2, RIGHT bit 3, JUMP bit 4, SNEAK bit 5 and MOVEMENT bit 6, so this order must
        // match the input layout.
        final Control[] controls = new Control[]{Control.FORWARD, Control.BACKWARD, Control.LEFT, Control.RIGHT, Control.JUMP, Control.SNEAK, Control.MOVEMENT};
        for (int bit = 0; bit < controls.length; bit++) {
            if (!allows(controls[bit])) {
                filtered &= ~(1 << bit);
            }
        }
        // When mounted and DISMOUNT is locked, bit 5 is also cleared, even if SNEAK itself is
        // allowed.
        if (mounted && !allows(Control.DISMOUNT)) {
            filtered &= ~(1 << 5);
        }
        return filtered;
    }

}
