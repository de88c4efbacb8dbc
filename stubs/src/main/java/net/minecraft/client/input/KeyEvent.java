// Stand-in for the game's net.minecraft.client.input.KeyEvent.
package net.minecraft.client.input;

/** A key press; {@code key} is a keyboard scancode (4 = A, 40 Return, 41 Escape, 43 Tab, 44 Space, 79-82 arrows). */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    /**
     * In the game, key holds a GLFW key code (Escape 256, Tab 258); this stub uses its own
     * numbering, so GLFW constants will not match it.
     */
    public static final int A = 4;
    public static final int C = 6;
    public static final int V = 25;
    public static final int X = 27;
    public static final int RETURN = 40;
    public static final int ESCAPE = 41;
    public static final int TAB = 43;
    public static final int SPACE = 44;
    public static final int KEYPAD_ENTER = 88;

    public KeyEvent(final int key, final int modifiers) {
        this(key, key, modifiers);
    }

    public boolean isEscape() {
        return this.key == ESCAPE;
    }

    public boolean isConfirmation() {
        return this.key == RETURN || this.key == KEYPAD_ENTER;
    }

    public boolean isSelection() {
        return this.isConfirmation() || this.key == SPACE;
    }

    public boolean isSelectAll() {
        return this.key == A && this.hasControlDown() && !this.hasShiftDown() && !this.hasAltDown();
    }

    public boolean isCopy() {
        return this.key == C && this.hasControlDown() && !this.hasShiftDown() && !this.hasAltDown();
    }

    public boolean isPaste() {
        return this.key == V && this.hasControlDown() && !this.hasShiftDown() && !this.hasAltDown();
    }

    public boolean isCut() {
        return this.key == X && this.hasControlDown() && !this.hasShiftDown() && !this.hasAltDown();
    }
}
