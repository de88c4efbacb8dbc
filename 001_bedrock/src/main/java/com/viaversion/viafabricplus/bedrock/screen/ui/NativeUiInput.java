/*
 * Parses a control's button_mappings into unmodifiable mapping and hover-binding lists plus
 * control-wide options, and keeps per-control state that turns source button edges into target
 * button events. parse runs once per control; a State wraps the result, and then pointer is called
 * as hover changes and button is called by the router for each source edge. Both paths go through
 * State.event, which records each target's last phase in one shared map, so every ButtonEvent
 * carries the phase before it and can tell a transition from a repeat. Bounds, Geometry and
 * Context carry the hit-test and flag data the caller works out for each control.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The button_mappings of one control. A mapping turns a source button into a target button:
 * "pressed" (and "focused") mappings act while the control is hovered or holds the press, "global"
 * ones act anywhere, and scope "view" hands the target to the screen's navigation. A mapping
 * without a source is a hover binding: its target is pressed while the pointer is over the control.
 */
public record NativeUiInput(List<Mapping> mappings, List<HoverBinding> hoverBindings, Options options) {
    /**
     * Button ids travel as the hash of their name; "" is 0.
     */
    public static int symbol(final String name) {
        // parse and the wildcard check in State.button both go through this, so a mapping's source
        // and the literal "*" are compared as ints.
        return name.hashCode();
    }

    /**
     * Entries that are not objects, or are marked ignored, are skipped; the rest keep their order,
     * which State.button later walks in. A "*" source still becomes an ordinary mapping but also
     * turns on the wildcard option, and the scope of the last such entry wins. consume_event
     * defaults to true and the other flags default to false.
     */
    public static NativeUiInput parse(final JsonObject properties) {
        final List<Mapping> mappings = new ArrayList<>();
        final List<HoverBinding> hovers = new ArrayList<>();
        boolean wildcard = false;
        Scope wildcardScope = Scope.DEFAULT;
        final JsonElement array = properties.get("button_mappings");
        if (array != null && array.isJsonArray()) {
            for (final JsonElement element : array.getAsJsonArray()) {
                if (!element.isJsonObject()) continue;
                final JsonObject mapping = element.getAsJsonObject();
                if (bool(mapping, "ignored", false)) continue;
                final String source = NativeUiScene.string(mapping, "from_button_id", "");
                final String type = NativeUiScene.string(mapping, "mapping_type", "pressed");
                // Scope "view" beats mapping_type: a global mapping with scope view becomes VIEW,
                // and any type other than global without a view scope is DEFAULT.
                final Scope scope = NativeUiScene.string(mapping, "scope", "").equals("view") ? Scope.VIEW
                    : type.equals("global") ? Scope.GLOBAL : Scope.DEFAULT;
                final int target = symbol(NativeUiScene.string(mapping, "to_button_id", ""));
                // A mapping without from_button_id never reaches mappings, so it fires only on
                // pointer enter and leave and never on button edges.
                if (source.isEmpty()) {
                    hovers.add(new HoverBinding(target, scope));
                    continue;
                }
                if (source.equals("*")) {
                    wildcard = true;
                    wildcardScope = scope;
                }
                // double_pressed is kept as a flag on a mapping that otherwise acts like a pressed
                // one; its scope still follows the rules above.
                mappings.add(new Mapping(symbol(source), target, bool(mapping, "consume_event", true), scope,
                    bool(mapping, "handle_select", false), bool(mapping, "handle_deselect", false), type.equals("double_pressed")));
            }
        }
        // List.copyOf makes both lists unmodifiable, so one parsed input can back several States.
        return new NativeUiInput(List.copyOf(mappings), List.copyOf(hovers), new Options(
            wildcard, wildcardScope, bool(properties, "modal", false), bool(properties, "inline_modal", false),
            bool(properties, "always_handle_controller_direction", false), bool(properties, "prevent_touch_input", false),
            bool(properties, "gamepad_deflection_mode", false)
        ));
    }

    private static boolean bool(final JsonObject object, final String key, final boolean fallback) {
        return NativeUiScene.flag(object, key, fallback);
    }

    public enum Scope {
        DEFAULT,
        VIEW,
        GLOBAL
    }

    public record Mapping(int source, int target, boolean consume, Scope scope, boolean handleSelect, boolean handleDeselect, boolean doublePress) {
    }

    public record HoverBinding(int target, Scope scope) {
    }

    public record Options(
        boolean wildcard, Scope wildcardScope, boolean modal, boolean inlineModal,
        boolean alwaysHandleControllerDirection, boolean preventTouchInput, boolean gamepadDeflectionMode
    ) {
    }

    /**
     * One edge of a target button. Phases are 0 up, 1 down and 2 unknown; previous is the state the
     * target had on this control before.
     */
    public record ButtonEvent(int target, int phase, int previous, int mode, Scope scope, boolean handleSelect, boolean handleDeselect) {
        /**
         * The first event for a target after creation or invalidateMappings counts, unless its own
         * phase is 2, because previous is then 2.
         */
        public boolean transition() {
            return this.phase != this.previous;
        }

        public boolean pressed() {
            return this.phase == 1;
        }
    }

    public record Bounds(float x, float y, float width, float height) {
        public boolean contains(final float x, final float y) {
            // Half-open: the left and top edges are inside and the right and bottom edges are not,
            // so two boxes that touch never both contain a point on the shared edge.
            return x >= this.x && y >= this.y && x < this.x + this.width && y < this.y + this.height;
        }
    }

    /**
     * An enclosing box: its clip rectangle when it clips, and the scroll track of a scroll view.
     */
    public record Ancestor(Bounds bounds, boolean clips, boolean scroll, Bounds track) {
    }

    /**
     * A control's bounds and its ancestors, nearest first.
     */
    public record Geometry(Bounds bounds, List<Ancestor> ancestors) {
        /**
         * With no clipping ancestors allMatch is true, so an unclipped control accepts any point.
         */
        public boolean insideClip(final float x, final float y) {
            return this.ancestors.stream().allMatch(ancestor -> !ancestor.clips() || ancestor.bounds().contains(x, y));
        }

        /**
         * Over the scroll track of an enclosing scroll view, while the control is shown.
         */
        public boolean insideAlternate(final int flags, final float x, final float y) {
            // One scroll ancestor with a track is enough, and the control's own bounds are not
            // checked, so a point on the track counts even outside the control.
            return (flags & VISIBLE) != 0 && this.ancestors.stream().anyMatch(ancestor -> ancestor.scroll() && ancestor.track() != null && ancestor.track().contains(x, y));
        }
    }

    static final int HOVERED = 2;
    static final int VISIBLE = 16;
    /**
     * 96 is the two bits 32 and 64; active() needs both of them, not just one.
     */
    static final int ENABLED = 96;

    /**
     * Flags: 2 hovered, 4 own visible, 8 not ignored, 16 shown, 96 enabled.
     */
    public record Context(int flags, int mode, float x, float y, boolean inside, boolean insideClip, boolean insideAlternate,
                          boolean focused, long nanos, int mask) {
        /**
         * Hover plays no part here. For example, flags 2|16|96 = 114 are active, while 16|32 = 48
         * are not, because bit 64 is missing.
         */
        boolean active() {
            return (this.flags & ENABLED) == ENABLED && (this.flags & VISIBLE) != 0;
        }
    }

    public record Hover(boolean hovered, boolean changed, List<ButtonEvent> events) {
    }

    /**
     * result is 1 when the control takes the pointer, so controls beneath it are blocked.
     */
    public record Pointer(Hover hover, int result) {
    }

    record Dispatch(List<ButtonEvent> events, boolean consumed, boolean capture) {
    }

    /**
     * The live state of one control's mappings: the last phase of each target and the time of the
     * last press of each source, for double presses.
     */
    public static final class State {
        /**
         * Half a second in nanoseconds. A gap of exactly this much still counts as a double press,
         * because only a larger gap is rejected.
         */
        private static final long DOUBLE_PRESS = 500_000_000L;
        private final NativeUiInput input;
        /**
         * Keyed by target id and shared by hover and button events, so both see one previous state
         * per target.
         */
        private final Map<Integer, Integer> phases = new HashMap<>();
        /**
         * Keyed by source id; it holds the nanos of the last press edge and is updated on every
         * press that gets past the active check, even when no mapping matches.
         */
        private final Map<Integer, Long> presses = new HashMap<>();
        /**
         * Copied from the last Context in button and stamped onto every event, hover events
         * included.
         */
        private int mode = 1;

        public State(final NativeUiInput input) {
            this.input = input;
        }

        /**
         * Forgets every target state, so the next edge of each target counts as a transition.
         */
        public void invalidateMappings() {
            this.phases.clear();
            this.presses.clear();
        }

        /**
         * hovered is the state the caller recorded before this call. Events are made only when the
         * effective hover flips, so hover bindings fire once with phase 1 on enter and once with
         * phase 0 on leave, and a blocked pointer counts as outside. The control takes the pointer
         * when it is hovered and either mask is non-zero or any mapping consumes; for example,
         * inside, not blocked, mask 0 and one consuming mapping give result 1.
         */
        public Pointer pointer(final boolean hovered, final boolean inside, final boolean blocked, final int mask) {
            final boolean now = inside && !blocked;
            final List<ButtonEvent> events = new ArrayList<>();
            if (now != hovered) {
                for (final HoverBinding binding : this.input.hoverBindings) {
                    events.add(this.event(binding.target(), now ? 1 : 0, binding.scope(), false, false));
                }
            }
            final boolean takes = now && (mask != 0 || this.input.mappings.stream().anyMatch(Mapping::consume));
            return new Pointer(new Hover(now, now != hovered, List.copyOf(events)), takes ? 1 : 0);
        }

        /**
         * The events one source edge makes on this control. Pressed mappings need the control
         * hovered or holding the press and are skipped when a control in front consumed the edge;
         * global and view mappings act whenever the control is shown and enabled.
         */
        Dispatch button(final int source, final int phase, final Context context, final boolean captured, final boolean blocked) {
            // This is set before any early return, so hover events made later also carry the
            // latest mode.
            this.mode = context.mode();
            final List<ButtonEvent> events = new ArrayList<>();
            boolean consumed = false;
            boolean capture = false;
            // An inactive control only sees edges it holds a capture for, and then only its
            // DEFAULT mappings act, because the loop skips GLOBAL and VIEW while it is inactive.
            if (!context.active() && !captured) return new Dispatch(List.of(), false, false);
            // Map.put returns the earlier press time, so last is the previous press while the map
            // already holds this one. Releases leave the map alone.
            final Long last = phase == 1 ? this.presses.put(source, context.nanos()) : null;
            for (final Mapping mapping : this.input.mappings) {
                // With the wildcard option on, a "*" mapping matches every source, as well as the
                // mappings for this exact source.
                if (mapping.source() != source && !(this.input.options.wildcard() && mapping.source() == symbol("*"))) continue;
                if (mapping.scope() == Scope.DEFAULT) {
                    // A captured edge skips the hover and blocking checks, which is how a held
                    // control gets its release after the pointer has left.
                    if (!captured && (blocked || (context.flags() & HOVERED) == 0)) continue;
                    // Presses at 0 ns and 400,000,000 ns are 4e8 apart, which is not over 5e8, so
                    // the double-press mapping fires on the second press. A first press (last is
                    // null) or a 600 ms gap is skipped, and release edges always pass this check.
                    if (mapping.doublePress() && phase == 1 && (last == null || context.nanos() - last > DOUBLE_PRESS)) continue;
                    consumed |= mapping.consume();
                    // Any DEFAULT match on a press asks the router to hold the source for this
                    // control, even when the mapping does not consume.
                    capture |= phase == 1;
                } else if (!context.active()) {
                    continue;
                }
                events.add(this.event(mapping.target(), phase, mapping.scope(), mapping.handleSelect(), mapping.handleDeselect()));
            }
            return new Dispatch(List.copyOf(events), consumed, capture);
        }

        private ButtonEvent event(final int target, final int phase, final Scope scope, final boolean select, final boolean deselect) {
            // previous is this target's last phase from either a hover or a button event, or 2
            // when it has none yet.
            final Integer previous = this.phases.put(target, phase);
            return new ButtonEvent(target, phase, previous == null ? 2 : previous, this.mode, scope, select, deselect);
        }
    }
}
