// Stand-in for the game's net.minecraft.client.input.InputWithModifiers.
package net.minecraft.client.input;

/** An input event with modifier bits (shift 1, control 2, alt 4). */
public interface InputWithModifiers {
    int SHIFT = 1;
    int CONTROL = 2;
    int ALT = 4;

    int modifiers();

    default boolean hasShiftDown() {
        return (this.modifiers() & SHIFT) != 0;
    }

    default boolean hasControlDown() {
        return (this.modifiers() & CONTROL) != 0;
    }

    default boolean hasAltDown() {
        return (this.modifiers() & ALT) != 0;
    }
}
