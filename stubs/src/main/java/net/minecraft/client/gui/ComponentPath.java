// Stand-in for the game's net.minecraft.client.gui.ComponentPath.
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** A chain of listeners from a container down to the component that gets focus. */
public interface ComponentPath {
    GuiEventListener component();

    GuiEventListener leafComponent();

    /** Focuses (or unfocuses) every listener along the path. */
    void applyFocus(boolean focused);

    static ComponentPath leaf(final GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(final ContainerEventHandler parent, final ComponentPath child) {
        return new Path(parent, child);
    }

    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public GuiEventListener leafComponent() {
            return this.component;
        }

        @Override
        public void applyFocus(final boolean focused) {
            this.component.setFocused(focused);
        }
    }

    record Path(ContainerEventHandler component, ComponentPath child) implements ComponentPath {
        @Override
        public GuiEventListener leafComponent() {
            return this.child.leafComponent();
        }

        /** The container focuses (or drops) the child itself; deeper containers are walked down. */
        @Override
        public void applyFocus(final boolean focused) {
            this.component.setFocused(focused ? this.child.component() : null);
            if (this.child instanceof Path) this.child.applyFocus(focused);
        }
    }
}
