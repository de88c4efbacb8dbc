// Stand-in for the game's net.minecraft.client.gui.components.events.ContainerEventHandler.
package net.minecraft.client.gui.components.events;

import java.util.List;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.gui.navigation.ScreenDirection;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;

/** A listener holding children: clicks go to the child under the pointer, keys to the focused child. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    /** Focuses the child (or none), unfocusing the one focused before. */
    void setFocused(GuiEventListener focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    @Override
    default void mouseMoved(final double x, final double y) {
        for (final GuiEventListener child : List.copyOf(this.children())) child.mouseMoved(x, y);
    }

    @Override
    default boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        for (final GuiEventListener child : List.copyOf(this.children())) {
            if (child.mouseClicked(event, doubleClick)) {
                this.setFocused(child);
                // Dragging starts here only for button 1, whereas the game's ContainerEventHandler
                // starts dragging, and later matches release and drag, on button 0.
                if (event.button() == 1) this.setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean mouseReleased(final MouseButtonEvent event) {
        if (event.button() == 1 && this.isDragging()) {
            this.setDragging(false);
            if (this.getFocused() != null) return this.getFocused().mouseReleased(event);
        }
        return false;
    }

    @Override
    default boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        return this.getFocused() != null && this.isDragging() && event.button() == 1
            && this.getFocused().mouseDragged(event, dx, dy);
    }

    @Override
    default boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        for (final GuiEventListener child : List.copyOf(this.children())) {
            if (child.isMouseOver(x, y) && child.mouseScrolled(x, y, horizontal, vertical)) return true;
        }
        return false;
    }

    @Override
    default boolean keyPressed(final KeyEvent event) {
        return this.getFocused() != null && this.getFocused().keyPressed(event);
    }

    @Override
    default boolean keyReleased(final KeyEvent event) {
        return this.getFocused() != null && this.getFocused().keyReleased(event);
    }

    @Override
    default boolean charTyped(final CharacterEvent event) {
        return this.getFocused() != null && this.getFocused().charTyped(event);
    }

    @Override
    default boolean preeditUpdated(final PreeditEvent event) {
        return this.getFocused() != null && this.getFocused().preeditUpdated(event);
    }

    @Override
    default boolean isFocused() {
        return this.getFocused() != null;
    }

    @Override
    default void setFocused(final boolean focused) {
        if (!focused) this.setFocused((GuiEventListener) null);
    }

    @Override
    default ComponentPath getCurrentFocusPath() {
        final GuiEventListener focused = this.getFocused();
        final ComponentPath child = focused == null ? null : focused.getCurrentFocusPath();
        return child == null ? null : ComponentPath.path(this, child);
    }

    /**
     * Focus moves through the children in list order: tab forward, down and right go to later
     * children, the rest to earlier ones. A focused container child is asked first.
     */
    @Override
    default ComponentPath nextFocusPath(final FocusNavigationEvent event) {
        final GuiEventListener focused = this.getFocused();
        if (focused != null) {
            final ComponentPath inner = focused instanceof ContainerEventHandler ? focused.nextFocusPath(event) : null;
            if (inner != null) return ComponentPath.path(this, inner);
        }
        // The game picks arrow-key targets by the children's on-screen positions and orders tab
        // stops by tab group, whereas this stub follows list order only.
        final boolean forward = switch (event) {
            case FocusNavigationEvent.TabNavigation tab -> tab.forward();
            case FocusNavigationEvent.ArrowNavigation arrow -> arrow.direction() == ScreenDirection.DOWN || arrow.direction() == ScreenDirection.RIGHT;
            default -> true;
        };
        final List<? extends GuiEventListener> children = this.children();
        final int size = children.size();
        final int start = focused == null ? (forward ? -1 : size) : children.indexOf(focused);
        for (int step = 1; step <= size; step++) {
            final int index = forward ? start + step : start - step;
            if (index < 0 || index >= size) break;
            final ComponentPath path = children.get(index).nextFocusPath(event);
            if (path != null) return ComponentPath.path(this, path);
        }
        return null;
    }
}
