/*
 * Parses a toggle's group settings from its JSON properties, and State tracks one toggle's checked
 * flag. A player's press produces a Change from button; whoever holds the toggles passes that
 * Change to sibling on every State, so a radio group ends with just the new toggle checked. Each
 * index is the forced index when set, else the fallback the caller passes.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonObject;

/**
 * A toggle's group settings. Toggles of a radio group share a toggle_name; their index is the
 * forced group index when one is set, and the first checked is the default selected index.
 */
public record NativeUiToggle(int group, boolean radio, boolean defaultState, int forcedIndex, int defaultSelected) {
    public static NativeUiToggle parse(final JsonObject properties) {
        // A group of 0 counts as ungrouped in sibling.
        return new NativeUiToggle(
            NativeUiInput.symbol(NativeUiScene.string(properties, "toggle_name", "")),
            NativeUiScene.flag(properties, "radio_toggle_group", false),
            NativeUiScene.flag(properties, "toggle_default_state", false),
            (int) number(properties, "toggle_group_forced_index", -1),
            (int) number(properties, "toggle_group_default_selected", 0)
        );
    }

    private static float number(final JsonObject properties, final String key, final float fallback) {
        final var value = properties.get(key);
        // Missing keys, and strings, booleans or objects, give the fallback.
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() ? value.getAsFloat() : fallback;
    }

    /**
     * A radio toggle starts checked when it is its group's default selection; any other toggle
     * starts in its default state.
     */
    public boolean initialChecked(final int index) {
        // A radio toggle with no forced index at fallback 2 and a default selection of 2 starts
        // checked; the same toggle at fallback 1 does not.
        return this.radio ? this.index(index) == this.defaultSelected : this.defaultState;
    }

    public int index(final int fallback) {
        return this.forcedIndex >= 0 ? this.forcedIndex : fallback;
    }

    /**
     * exclusive unchecks the other toggles of the group; local marks a change the player made.
     */
    public record Change(int group, int index, boolean checked, boolean exclusive, boolean local) {
    }

    public static final class State {
        private final NativeUiToggle toggle;
        private final int index;
        private boolean checked;

        public State(final NativeUiToggle toggle, final int index) {
            this.toggle = toggle;
            this.index = toggle.index(index);
            // Passes the raw index, since initialChecked applies the forced index itself.
            this.checked = toggle.initialChecked(index);
        }

        public boolean checked() {
            return this.checked;
        }

        public void bindChecked(final boolean checked) {
            // Sets the state without producing a Change, so the other toggles are not updated.
            this.checked = checked;
        }

        /**
         * Hovering never changes the toggle, so no change is reported.
         */
        public Change hover(final boolean hovered) {
            return null;
        }

        /**
         * A release after a press of the toggle's own mapping flips it; a checked radio toggle stays
         * checked. Returns null when nothing changed.
         */
        public Change button(final NativeUiInput.ButtonEvent event, final boolean enabled) {
            // Reacts only to a DEFAULT-scope event whose phase is 0 and whose previous phase was
            // 1, and only when enabled.
            if (!enabled || event.scope() != NativeUiInput.Scope.DEFAULT || event.phase() != 0 || event.previous() != 1) return null;
            // Pressing a checked radio toggle does nothing, so the player cannot leave a radio
            // group with none checked.
            if (this.toggle.radio && this.checked) return null;
            this.checked = !this.checked;
            return new Change(this.toggle.group, this.index, this.checked, this.toggle.radio, true);
        }

        /**
         * Applies a change of the same group: the toggle at that index takes the new state, and an
         * exclusive check unchecks the others.
         */
        public void sibling(final Change change) {
            // Ungrouped toggles only change themselves.
            if (change.group() == 0 || change.group() != this.toggle.group) return;
            // For a radio Change of index 1 to checked, the toggle at 1 is checked and every other
            // one is unchecked; a non-exclusive or unchecking Change alters only the matching
            // index.
            if (this.index == change.index()) this.checked = change.checked();
            else if (change.exclusive() && change.checked()) this.checked = false;
        }
    }
}
