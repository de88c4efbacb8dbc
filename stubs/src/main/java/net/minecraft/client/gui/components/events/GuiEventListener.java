// Stand-in for the game's net.minecraft.client.gui.components.events.GuiEventListener.
package net.minecraft.client.gui.components.events;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;

/** Something in a screen that takes input events; every handler answers whether it used the event. */
public interface GuiEventListener {
    default void mouseMoved(final double x, final double y) {
    }

    default boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        return false;
    }

    default boolean mouseReleased(final MouseButtonEvent event) {
        return false;
    }

    default boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        return false;
    }

    default boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        return false;
    }

    default boolean keyPressed(final KeyEvent event) {
        return false;
    }

    default boolean keyReleased(final KeyEvent event) {
        return false;
    }

    default boolean charTyped(final CharacterEvent event) {
        return false;
    }

    default boolean preeditUpdated(final PreeditEvent event) {
        return false;
    }

    default boolean isMouseOver(final double x, final double y) {
        return false;
    }

    void setFocused(boolean focused);

    boolean isFocused();

    /** The path to focus for this navigation, or null when this listener takes no focus. */
    default ComponentPath nextFocusPath(final FocusNavigationEvent event) {
        return null;
    }

    default ComponentPath getCurrentFocusPath() {
        return this.isFocused() ? ComponentPath.leaf(this) : null;
    }
}
