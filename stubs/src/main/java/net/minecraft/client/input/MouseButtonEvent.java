// Stand-in for the game's net.minecraft.client.input.MouseButtonEvent.
package net.minecraft.client.input;

/** A mouse button press or release at a GUI position; button 1 is primary, 2 middle, 3 secondary. */
public record MouseButtonEvent(double x, double y, int button, int modifiers) implements InputWithModifiers {
    /**
     * The game uses GLFW numbering: 0 left, 1 right, 2 middle.
     */
    public MouseButtonEvent(final double x, final double y, final int button) {
        this(x, y, button, 0);
    }
}
