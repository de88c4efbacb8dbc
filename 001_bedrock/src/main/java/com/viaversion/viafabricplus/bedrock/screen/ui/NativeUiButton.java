/*
 * Parses a button's four state-control names from its properties, and through State shows or hides
 * exactly those named children as enabled, hover, press and visibility change. Every input method
 * records the flags and ends in update, which picks the control to show. update touches the
 * children only when that choice changes, and then bumps revision so callers can notice. attach
 * must come first; before it, update only stores the flags.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonObject;

import java.util.function.BiConsumer;

/**
 * The state children of a button: default, hover, pressed and locked. Exactly one of the named
 * children is shown for the button's current state.
 */
public record NativeUiButton(String defaultControl, String hoverControl, String pressedControl, String lockedControl) {
    public static NativeUiButton parse(final JsonObject properties) {
        return new NativeUiButton(
            NativeUiScene.string(properties, "default_control", ""),
            NativeUiScene.string(properties, "hover_control", ""),
            NativeUiScene.string(properties, "pressed_control", ""),
            NativeUiScene.string(properties, "locked_control", "")
        );
    }

    /**
     * An active button takes hovers and presses; an inactive one takes none.
     */
    public int handlerMask(final boolean active) {
        return active ? 3 : 0;
    }

    public static final class State {
        private final NativeUiButton button;
        private final BiConsumer<NativeUiScene.Node, Boolean> visibility;
        private NativeUiScene.Node node;
        private boolean pressed;
        private boolean shown = true;
        private boolean enabled = true;
        private boolean hovered;
        /**
         * The name last shown, or null after attach, so the next update always rewrites the
         * children's visibility.
         */
        private String selected;
        /**
         * Counts changes of the chosen control, not calls.
         */
        private long revision;

        /**
         * visibility writes a node's visible flag; the state uses it for its children.
         */
        public State(final NativeUiButton button, final BiConsumer<NativeUiScene.Node, Boolean> visibility) {
            this.button = button;
            this.visibility = visibility;
        }

        public void attach(final NativeUiScene.Node node, final boolean enabled, final boolean hovered) {
            this.node = node;
            this.selected = null;
            this.update(enabled, hovered);
        }

        /**
         * A button whose own enabled flag changed drops a press it held.
         */
        public void enabled(final boolean enabled) {
            if (!enabled) this.pressed = false;
            this.update(enabled, this.hovered);
        }

        public void visibility(final boolean visible, final boolean enabled, final boolean hovered) {
            this.shown = visible;
            // Hiding the button drops a press, so it reappears unpressed.
            if (!visible) this.pressed = false;
            this.update(enabled, hovered);
        }

        /**
         * A general change of the button, such as its effective enabled state.
         */
        public void general(final int event, final boolean enabled, final boolean hovered) {
            if (!enabled) this.pressed = false;
            this.update(enabled, hovered);
        }

        public void hover(final boolean hovered, final boolean enabled) {
            this.update(enabled, hovered);
        }

        /**
         * Pressed-mapping edges press and release the button.
         */
        public void button(final NativeUiInput.ButtonEvent event, final boolean enabled, final boolean hovered) {
            // Only DEFAULT-scope events whose phase isn't 2 change the press; a disabled button
            // cannot become pressed, and a release sets pressed back to false.
            if (event.scope() == NativeUiInput.Scope.DEFAULT && event.phase() != 2) this.pressed = enabled && event.pressed();
            this.update(enabled, hovered);
        }

        public long revision() {
            return this.revision;
        }

        private void update(final boolean enabled, final boolean hovered) {
            this.enabled = enabled;
            this.hovered = hovered;
            if (this.node == null) return;
            // The order is locked, then pressed, then hover, then default, and an empty name falls
            // through to the next: a disabled, hovered button with no locked control shows its
            // hover control.
            final String state = !enabled && !this.button.lockedControl.isEmpty() ? this.button.lockedControl
                : this.pressed && !this.button.pressedControl.isEmpty() ? this.button.pressedControl
                : hovered && !this.button.hoverControl.isEmpty() ? this.button.hoverControl
                : this.button.defaultControl;
            if (state.equals(this.selected)) return;
            this.selected = state;
            this.revision++;
            for (final NativeUiScene.Node child : this.node.children()) {
                final String name = child.name();
                // Children whose names match none of the four controls keep their visibility;
                // while the button itself is hidden, every state child is hidden too.
                if (!name.isEmpty() && (name.equals(this.button.defaultControl) || name.equals(this.button.hoverControl)
                    || name.equals(this.button.pressedControl) || name.equals(this.button.lockedControl))) {
                    this.visibility.accept(child, this.shown && name.equals(state));
                }
            }
        }
    }
}
