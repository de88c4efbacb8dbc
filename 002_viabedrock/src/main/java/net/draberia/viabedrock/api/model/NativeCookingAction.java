/*
 * Carries a recipe action for a menu: sequence and revision counters, a recipe id, a Mode, a
 * controller input mode, an event phase and a request sequence. TYPE writes the header varints 5
 * and 2225, followed by the fields in declaration order. The decoded fields go straight into the
 * constructor, so its range checks run on every decoded action. Payloads over MAX_ENCODED_BYTES
 * are rejected before parsing, and leftover bytes after the last field throw.
 */
package net.draberia.viabedrock.api.model;

import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;

import io.netty.buffer.ByteBuf;

public record NativeCookingAction(
    int menuId,
    long sequence,
    long updateSequence,
    long menuRevision,
    long inventoryRevision,
    long cursorRevision,
    int recipeId,
    Mode mode,
    int controllerInputMode,
    int eventPhase,
    long requestSequence
) {

    public static final String CHANNEL = "viabedrock:native_cooking_action_v5";
    static final int MAX_ENCODED_BYTES = 83;
    public static final Type<NativeCookingAction> TYPE = new Type<>(NativeCookingAction.class) {
        public NativeCookingAction read(final ByteBuf buffer) {
            if (
                buffer.readableBytes() > MAX_ENCODED_BYTES
                    || Types.VAR_INT.readPrimitive(buffer) != 5
                    || Types.VAR_INT.readPrimitive(buffer) != 2225
            ) {
                throw new IllegalArgumentException("Unsupported native cooking action");
            }
            // Java evaluates constructor arguments left to right, so these reads run in the same
            // order write emits the fields. Reordering the arguments or the record components
            // changes the wire layout.
            final NativeCookingAction action = new NativeCookingAction(
                Types.VAR_INT.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_LONG.readPrimitive(buffer),
                Types.VAR_INT.readPrimitive(buffer),
                Mode.read(buffer.readUnsignedByte()),
                buffer.readUnsignedByte(),
                buffer.readUnsignedByte(),
                Types.VAR_LONG.readPrimitive(buffer)
            );
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native cooking action fields");
            return action;
        }

        public void write(final ByteBuf buffer, final NativeCookingAction action) {
            Types.VAR_INT.writePrimitive(buffer, 5);
            Types.VAR_INT.writePrimitive(buffer, 2225);
            Types.VAR_INT.writePrimitive(buffer, action.menuId);
            Types.VAR_LONG.writePrimitive(buffer, action.sequence);
            Types.VAR_LONG.writePrimitive(buffer, action.updateSequence);
            Types.VAR_LONG.writePrimitive(buffer, action.menuRevision);
            Types.VAR_LONG.writePrimitive(buffer, action.inventoryRevision);
            Types.VAR_LONG.writePrimitive(buffer, action.cursorRevision);
            Types.VAR_INT.writePrimitive(buffer, action.recipeId);
            // Each of the three single-byte fields fits in one byte: mode wire is 0 to 2,
            // controllerInputMode is 0 to 3 and eventPhase is 0 to 2, ranges the constructor
            // enforces.
            buffer.writeByte(action.mode.wire);
            buffer.writeByte(action.controllerInputMode);
            buffer.writeByte(action.eventPhase);
            Types.VAR_LONG.writePrimitive(buffer, action.requestSequence);
        }
    };

    public NativeCookingAction {
        // Sequences must be positive, while revisions may be zero. The two small fields are
        // bounded so that they fit the unsigned bytes used for them.
        if (
            menuId < 0
                || menuId > 255
                || sequence <= 0
                || updateSequence <= 0
                || menuRevision < 0
                || inventoryRevision < 0
                || cursorRevision < 0
                || recipeId < 0
                || mode == null
                || controllerInputMode < 0
                || controllerInputMode > 3
                || eventPhase < 0
                || eventPhase > 2
                || requestSequence <= 0
        ) {
            throw new IllegalArgumentException("Invalid native cooking action identity");
        }
    }

    /**
     * Each mode pairs its wire byte with the button key string returned by button(). read maps 0,
     * 1 and 2 back to PRIMARY, SECONDARY and TERTIARY, and throws on any other byte, such as 3.
     */
    public enum Mode {
        PRIMARY(0, "button.recipe_select"),
        SECONDARY(1, "button.recipe_secondary"),
        TERTIARY(2, "button.recipe_tertiary");

        private final int wire;
        private final String button;

        Mode(final int wire, final String button) {
            this.wire = wire;
            this.button = button;
        }

        public String button() {
            return button;
        }

        private static Mode read(final int wire) {
            return switch (wire) {
                case 0 -> PRIMARY;
                case 1 -> SECONDARY;
                case 2 -> TERTIARY;
                default -> throw new IllegalArgumentException("Unknown native cooking input mode");
            };
        }
    }
}
