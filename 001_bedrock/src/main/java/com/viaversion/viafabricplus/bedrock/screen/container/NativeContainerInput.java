/*
 * Tracks the input state of a native container screen's scene tree: which interactive nodes exist,
 * where they are laid out, and which are hovered, focused or toggled. Callers run prepare whenever
 * a new scene tree arrives. That matches each node to its previous Entry by an identity path, so
 * per-control state survives rebuilds. layout then records geometry and builds the frame list in
 * reverse draw order. pointer and button calls walk those frames, update hover, button and toggle
 * state, and route presses through the input router. deliver then expands global re-dispatches and
 * view-scope navigation into the returned event list.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiButton;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiFocus;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInputRouter;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScroll;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

final class NativeContainerInput {

    /**
     * Keyed by each entry's identity path; prepare hands it the current key set via retain, so
     * only keys from the latest tree are passed on.
     */
    private final NativeUiInputRouter<List<Identity>> router = new NativeUiInputRouter<>();
    private final NativeUiFocus.History history = new NativeUiFocus.History();

    private final Consumer<NativeUiScene.Node> revealFocus;
    /**
     * Each map below is replaced wholesale by prepare, never mutated in place. collect therefore
     * still sees the previous tree's maps while it builds the new ones.
     */
    private Map<List<Identity>, Entry> entries = Map.of();
    private Map<List<Identity>, NativeUiScene.Node> nodes = Map.of();
    /**
     * Lookup from scene node to its Entry by object identity, for nodes of the latest tree only.
     */
    private Map<NativeUiScene.Node, Entry> indexed = Map.of();
    /**
     * Pairs of old node to new node from the last prepare. The next layout consumes this to remap
     * focus history, then clears it.
     */
    private Map<NativeUiScene.Node, NativeUiScene.Node> replacements = Map.of();
    /**
     * Entries in reverse draw order, last-drawn first, each with the enabled flag of its draw;
     * hover and dispatch walk them in this order.
     */
    private List<Frame> frames = List.of();
    private NativeUiLayout.Box root;
    /**
     * The layout root whose geometry was last computed; prepare nulls it so the next layout
     * recomputes geometry even for the same box.
     */
    private NativeUiLayout.Box geometryRoot;
    private NativeUiScene.Node focused;
    private boolean keyboardFocus;

    /**
     * pointerX/Y hold the last hover position, including synthetic hovers from keyboard
     * navigation. inputX/Y hold only real pointer input. Both start at -1 until the first event.
     */
    private float pointerX = -1.0f;
    private float pointerY = -1.0f;
    private float inputX = -1.0f;
    private float inputY = -1.0f;
    private float viewportWidth;
    private float viewportHeight;
    private boolean initialized;
    private long toggleRevision;

    NativeContainerInput(final Consumer<NativeUiScene.Node> revealFocus) {
        this.revealFocus = Objects.requireNonNull(revealFocus);
    }

    /**
     * Maps the two cursor-drop targets to 0 (drop all) and 1 (drop one), and any other symbol to
     * -1.
     */
    static int cursorDropButton(final int target) {
        if (target == NativeUiInput.symbol("button.cursor_drop_all")) return 0;
        if (target == NativeUiInput.symbol("button.cursor_drop_one")) return 1;
        return -1;
    }

    static boolean exitTarget(final int target) {
        return target == NativeUiInput.symbol("button.menu_exit") || target == NativeUiInput.symbol("button.menu_inventory_exit");
    }

    /**
     * Runs at most once per instance, invalidating the mappings of every entry known at that
     * moment.
     */
    void initialize() {
        if (initialized) return;
        for (final Entry entry : entries.values()) entry.input.invalidateMappings();
        initialized = true;
    }

    /**
     * Rebuilds every lookup from the new tree while collect compares against the old maps. The new
     * maps are only installed afterwards, and updateComponents runs after that because it reads
     * indexed. If the focused node has no counterpart in the new tree, the replacement lookup
     * yields null and focus is dropped.
     */
    void prepare(final NativeUiScene.Node root) {
        final var current = new LinkedHashMap<List<Identity>, Entry>();
        final var indexed = new IdentityHashMap<NativeUiScene.Node, Entry>();
        final var replacements = new IdentityHashMap<NativeUiScene.Node, NativeUiScene.Node>();
        final var nodes = new HashMap<List<Identity>, NativeUiScene.Node>();
        collect(root, List.of(), 0, true, current, indexed, replacements, nodes);
        this.nodes = nodes;
        entries = current;
        this.indexed = indexed;
        geometryRoot = null;
        this.replacements = replacements;
        updateComponents(root, true, true);
        router.retain(current.keySet());
        if (focused != null) focused = replacements.get(focused);
    }

    /**
     * Must follow prepare: it consumes the replacements left by prepare and reads the indexed map
     * built there.
     */
    void layout(
            final NativeUiLayout.Box root, final List<NativeUiPresentation.Draw> draws,
            final float viewportWidth, final float viewportHeight
    ) {
        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.root = root;
        if (geometryRoot != root) {
            geometry(root, List.of());
            geometryRoot = root;
        }
        // Remapping happens once per prepare; clearing afterwards stops a later layout from
        // applying stale old-to-new pairs a second time.
        if (!replacements.isEmpty()) {
            history.remap(replacements, targets());
            replacements = Map.of();
        }

        final var frames = new ArrayList<Frame>();
        // Walking draws backwards puts the last-drawn box first. A draw whose node has no Entry is
        // skipped, so frames hold only interactive nodes.
        for (final NativeUiPresentation.Draw draw : draws.reversed()) {
            final Entry entry = indexed.get(draw.box().node());
            if (entry != null) frames.add(new Frame(entry, draw.enabled()));
        }
        this.frames = List.copyOf(frames);
    }

    /**
     * Builds each node's identity path as its parent path plus its own identity. It reuses the
     * previous Entry only when the input, toggle and button definitions are all equal, so hover,
     * toggle and button state carry over. Otherwise a new Entry is built, and its constructor may
     * throw IllegalArgumentException for unsupported options.
     */
    private void collect(
            final NativeUiScene.Node node, final List<Identity> parent, final int occurrence,
            final boolean inheritedEnabled, final Map<List<Identity>, Entry> current,
            final Map<NativeUiScene.Node, Entry> indexed,
            final Map<NativeUiScene.Node, NativeUiScene.Node> replacements,
            final Map<List<Identity>, NativeUiScene.Node> nodes
    ) {
        final var path = new ArrayList<>(parent);
        path.add(identity(node, occurrence));
        final List<Identity> key = List.copyOf(path);
        nodes.put(key, node);
        // Looks up the old tree's node at the same path; any hit becomes an old-to-new
        // replacement, whether or not the node is interactive.
        final NativeUiScene.Node previousNode = this.nodes.get(key);
        if (previousNode != null) replacements.put(previousNode, node);
        // A node is enabled only if it and every ancestor are enabled, with a missing flag
        // counting as enabled.
        final boolean enabled = inheritedEnabled && node.flag("enabled", true);
        if (node.type().equals("button") || node.type().equals("toggle") || node.properties().has("button_mappings")) {
            final NativeUiInput input = NativeUiInput.parse(node.properties());
            final NativeUiToggle toggle = node.type().equals("toggle") ? NativeUiToggle.parse(node.properties()) : null;
            final NativeUiButton button = node.type().equals("button") ? NativeUiButton.parse(node.properties()) : null;
            final Entry previous = entries.get(key);
            final Entry entry;
            if (previous != null && previous.definition.equals(input)
                    && Objects.equals(previous.toggleDefinition, toggle)
                    && Objects.equals(previous.buttonDefinition, button)) {
                entry = previous;
                replacements.put(previous.node, node);
                entry.node = node;
            } else entry = new Entry(key, node, input, toggle, button, enabled, this::visible);
            if (toggle != null) {
                // The toggle_state property is re-read only for a new node or a new Entry. It is
                // applied only when it differs from the last value read. Example: a stored binding
                // of true and an incoming true leave a locally changed toggle alone; an incoming
                // false rebinds it to false.
                if (previousNode != node || previous != entry) {
                    final var value = node.properties().get("toggle_state");
                    final Boolean binding = value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()
                            ? value.getAsBoolean() : null;
                    if (binding != null && !binding.equals(entry.binding)) entry.toggle.bindChecked(binding);
                    entry.binding = binding;
                }
                // Writes the toggle's live state back into the node so the rendered tree matches
                // it, overwriting whatever the scene sent.
                node.properties().addProperty("toggle_state", entry.toggle.checked());
            }
            current.put(key, entry);
            indexed.put(node, entry);
        }
        // Siblings sharing name, type and the other identity properties are numbered 0, 1, 2, … in
        // child order. Counting uses occurrence 0 so that identical siblings collide. Example:
        // three unnamed identical buttons get occurrences 0, 1 and 2, and each keeps its own Entry
        // across rebuilds as long as the order holds.
        final var occurrences = new HashMap<Identity, Integer>();
        for (final NativeUiScene.Node child : node.children()) {
            final int next = occurrences.merge(identity(child, 0), 1, Integer::sum) - 1;
            collect(child, key, next, enabled, current, indexed, replacements, nodes);
        }
    }

    /**
     * Refreshes each entry's effective enabled and visible state top-down. When an entry becomes
     * invisible or ignored its mappings are invalidated, and a hovered entry is un-hovered, so a
     * hidden control cannot stay highlighted.
     */
    private void updateComponents(
            final NativeUiScene.Node node, final boolean inheritedEnabled, final boolean inheritedVisible
    ) {
        final boolean enabled = inheritedEnabled && node.flag("enabled", true);
        final Entry entry = indexed.get(node);
        if (entry != null) {
            final boolean enabledChanged = entry.enabled != enabled;
            entry.enabled = enabled;
            if (entry.button != null) {
                entry.button.attach(node, enabled, entry.hovered);
                // ownEnabled records the node's own flag from the previous pass, so button.enabled
                // is only called when that flag actually changed.
                if (entry.ownEnabled != node.flag("enabled", true)) entry.button.enabled(node.flag("enabled", true));
            }
            visibility(entry);
            // The general call with 17 is issued only when the inherited enabled state changed,
            // after attach and visibility have run.
            if (entry.button != null && enabledChanged) entry.button.general(17, enabled, entry.hovered);
            entry.ownEnabled = node.flag("enabled", true);
        }
        // Effective visibility needs every ancestor visible and this node neither hidden nor
        // ignored.
        final boolean visible = inheritedVisible && node.flag("visible", true) && !node.flag("ignored", false);
        if (entry != null) {
            if (!visible) {
                if (entry.visible) entry.input.invalidateMappings();
                if (entry.hovered) {
                    entry.hovered = false;
                    if (entry.button != null) entry.button.hover(false, enabled);
                    if (entry.toggle != null) entry.toggle.hover(false);
                }
            }
            entry.visible = visible;
        }
        for (final NativeUiScene.Node child : node.children()) updateComponents(child, enabled, visible);
    }

    /**
     * Callback handed to each button state: it writes the visible property onto a node and
     * refreshes that node's entry if it has one.
     */
    private void visible(final NativeUiScene.Node node, final boolean visible) {
        node.properties().addProperty("visible", visible);
        final Entry entry = indexed.get(node);
        if (entry != null) visibility(entry);
    }

    /**
     * Does nothing unless the node's own visible or ignored flag changed since the last check.
     * This avoids redundant invalidation and button visibility calls.
     */
    private void visibility(final Entry entry) {
        final boolean visible = entry.node.flag("visible", true);
        final boolean ignored = entry.node.flag("ignored", false);
        if (entry.ownVisible == visible && entry.ignored == ignored) return;
        entry.ownVisible = visible;
        entry.ignored = ignored;
        entry.input.invalidateMappings();
        if (entry.button != null) entry.button.visibility(visible && !ignored, entry.enabled, entry.hovered);
    }

    /**
     * Stores each interactive box's bounds together with its ancestor chain, innermost ancestor
     * first. A scrolling box contributes its scroll viewport, always clips, and carries its
     * scrollbar track bounds if the named track descendant is found. A non-scrolling box clips
     * only when clips_children is set.
     */
    private void geometry(final NativeUiLayout.Box box, final List<NativeUiInput.Ancestor> ancestors) {
        final NativeUiScene.Node node = box.node();
        final var entry = indexed.get(node);
        if (entry != null) entry.geometry = new NativeUiInput.Geometry(bounds(box.bounds()), ancestors);
        final var nested = new ArrayList<NativeUiInput.Ancestor>();
        final NativeUiLayout.Box track = node.scroll()
                ? NativeUiScroll.descendant(box, node.string("scrollbar_track", "")) : null;
        nested.add(new NativeUiInput.Ancestor(
                bounds(node.scroll() ? box.scrollViewport() : box.bounds()),
                node.scroll() || node.flag("clips_children", false),
                node.scroll(),
                track == null ? null : bounds(track.bounds())
        ));
        nested.addAll(ancestors);
        // Each child gets its own immutable copy of the chain, so sibling subtrees never share a
        // list.
        for (final NativeUiLayout.Box child : box.children()) geometry(child, List.copyOf(nested));
    }

    boolean hasButtonState(final NativeUiScene.Node node) {
        final Entry entry = indexed.get(node);
        return entry != null && entry.button != null;
    }

    /**
     * Collects checked states by binding alias, which falls back to the node name. Toggles whose
     * alias is empty are skipped. When two toggles share an alias, the one iterated later wins.
     */
    Map<String, Boolean> toggleBindings() {
        final var values = new HashMap<String, Boolean>();
        for (final Entry entry : entries.values()) {
            final String alias = entry.node.string("toggle_view_binding_name", entry.node.name());
            if (entry.toggle != null && !alias.isEmpty()) values.put(alias, entry.toggle.checked());
        }
        return Map.copyOf(values);
    }

    /**
     * Sums the toggle counter and every button's revision into one number for callers to compare
     * between frames.
     */
    long visualRevision() {
        long revision = toggleRevision;
        for (final Entry entry : entries.values()) {
            if (entry.button != null) revision += entry.button.revision();
        }
        return revision;
    }

    /**
     * Rebinds each toggle whose checked state has drifted from the last toggle_state read from the
     * scene. The property is rewritten and the revision bumped each time.
     */
    void restoreToggleBindings() {
        for (final Entry entry : entries.values()) {
            if (entry.toggle == null || entry.binding == null
                    || entry.toggle.checked() == entry.binding) continue;
            entry.toggle.bindChecked(entry.binding);
            entry.node.properties().addProperty("toggle_state", entry.binding);
            ++toggleRevision;
        }
    }

    /**
     * Property values go through String.valueOf, so an absent property becomes "null". Nodes
     * without these properties still compare equal on those fields.
     */
    private static Identity identity(final NativeUiScene.Node node, final int occurrence) {
        return new Identity(
                node.name(), node.type(), String.valueOf(node.properties().get("inventory_slot")),
                String.valueOf(node.properties().get("collection")),
                String.valueOf(node.properties().get("collection_index")),
                String.valueOf(node.properties().get("factory_instance_id")), occurrence
        );
    }

    private static NativeUiInput.Bounds bounds(final NativeUiLayout.Rect rect) {
        return new NativeUiInput.Bounds(rect.x(), rect.y(), rect.width(), rect.height());
    }

    /**
     * Carrying both positions over keeps the next pointer call on a new instance from treating an
     * unmoved cursor as movement, which would clear keyboard focus.
     */
    void copyPointerFrom(final NativeContainerInput previous) {
        inputX = previous.inputX;
        inputY = previous.inputY;
        pointerX = previous.pointerX;
        pointerY = previous.pointerY;
    }

    Result pointer(
            final double x, final double y, final int mode, final long nanos,
            final boolean capture
    ) {
        // Only real movement of the input position drops keyboard focus. Navigation hovers update
        // pointerX/Y but not inputX/Y, so a still mouse leaves keyboard focus in place.
        final boolean moved = inputX != (float) x || inputY != (float) y;
        inputX = (float) x;
        inputY = (float) y;
        if (moved) keyboardFocus(false);
        return hover(x, y, mode, nanos, capture);
    }

    /**
     * Moves focus to the first enabled, hovered frame whose node has focus_enabled, without
     * revealing it. The loop stops at that frame even when it is already focused.
     */
    void focusHovered() {
        for (final Frame frame : frames) {
            if (!frame.enabled || !frame.entry.hovered
                    || !frame.entry.node.flag("focus_enabled", false)) continue;
            if (frame.entry.node != focused) {
                final var target = targets().stream()
                        .filter(candidate -> candidate.box().node() == frame.entry.node).findFirst().orElse(null);
                if (target != null) focus(target, false);
            }
            break;
        }
    }

    private Result hover(
            final double x, final double y, final int mode, final long nanos,
            final boolean capture
    ) {
        pointerX = (float) x;
        pointerY = (float) y;
        return hoverAt((float) x, (float) y, mode, nanos, capture);
    }

    /**
     * Walks frames last-drawn first. A point counts as inside only if it is within the entry's
     * bounds and every clipping ancestor. Once an active frame reports result 1, consumed turns
     * true and every later frame is told it is blocked. Inactive frames are always passed as
     * blocked.
     */
    private Result hoverAt(
            final float x, final float y, final int mode, final long nanos,
            final boolean capture
    ) {
        final var events = new ArrayList<Event>();
        boolean consumed = false;
        for (final Frame frame : frames) {
            final Entry entry = frame.entry;
            final boolean inside = entry.geometry.bounds().contains(x, y)
                    && entry.geometry.insideClip(x, y);
            final boolean active = frame.enabled && capture;
            final int mask = entry.buttonDefinition == null ? 0 : entry.buttonDefinition.handlerMask(active);
            final NativeUiInput.Pointer result = entry.input.pointer(
                    entry.hovered, inside, consumed || !active, mask
            );
            entry.hovered = result.hover().hovered();
            if (entry.button != null && result.hover().changed()) {
                entry.button.hover(visualHovered(entry), active);
            }
            // Toggle hover changes go through change so every toggle sees them and a change event
            // is queued.
            if (entry.toggle != null) change(entry, entry.toggle.hover(entry.hovered), events);
            for (final NativeUiInput.ButtonEvent button : result.hover().events()) {
                events.add(new Event(entry.node, button, null));
            }
            consumed |= active && result.result() == 1;
        }
        return deliver(consumed, events, mode, nanos, capture);
    }

    /**
     * An empty source returns a non-consumed empty result. Pressing menu_ok with capture switches
     * to keyboard focus, and either select press switches back to pointer focus, before the symbol
     * is dispatched.
     */
    Result button(
            final String source, final boolean pressed, final int mode, final long nanos,
            final boolean capture
    ) {
        if (source.isEmpty()) return new Result(false, List.of());
        if (capture && pressed) {
            if (source.equals("button.menu_ok")) keyboardFocus(true);
            else if (source.equals("button.menu_select") || source.equals("button.menu_secondary_select")) keyboardFocus(false);
        }
        return button(NativeUiInput.symbol(source), pressed ? 1 : 0, mode, nanos, capture);
    }

    /**
     * Drawn frames are added first as registered controls using their frame enabled state. Entries
     * absent from the frames follow as unregistered controls using their inherited enabled state.
     * Events produced by control callbacks during dispatch are collected into events and then run
     * through deliver.
     */
    private Result button(
            final int source, final int phase, final int mode, final long nanos,
            final boolean capture
    ) {
        final var controls = new ArrayList<NativeUiInputRouter.Control<List<Identity>>>();
        final var events = new ArrayList<Event>();
        final var registered = new HashSet<Entry>();
        for (final Frame frame : frames) {
            final Entry entry = frame.entry;
            registered.add(entry);
            controls.add(control(entry, frame.enabled && capture, mode, nanos, events, true));
        }
        for (final Entry entry : entries.values()) {
            if (!registered.contains(entry)) {
                controls.add(control(entry, entry.enabled && capture, mode, nanos, events, false));
            }
        }
        final NativeUiInputRouter.Result<List<Identity>> result =
                router.dispatch(source, phase, controls);
        return deliver(result.consumed(), events, mode, nanos, capture);
    }

    private NativeUiInputRouter.Control<List<Identity>> control(
            final Entry entry, final boolean enabled, final int mode, final long nanos,
            final List<Event> events, final boolean registered
    ) {
        return new NativeUiInputRouter.Control<>(
                entry.key, entry.input, () -> context(entry, enabled, mode, nanos),
                event -> button(entry, event, enabled, events), registered
        );
    }

    private NativeUiInput.Context context(
            final Entry entry, final boolean enabled, final int mode, final long nanos
    ) {
        // Packs the entry state into one flag word: enabled contributes 96, own visibility 4, not
        // ignored 8, effective visibility 16 and hover 2. For example, an enabled, fully visible,
        // unhovered entry gets 124.
        final int flags = (enabled ? 96 : 0) | (entry.ownVisible ? 4 : 0)
                | (entry.ignored ? 0 : 8) | (entry.visible ? 16 : 0)
                | (entry.hovered ? 2 : 0);
        final int mask = entry.buttonDefinition == null ? 0 : entry.buttonDefinition.handlerMask(enabled);
        return new NativeUiInput.Context(
                flags, mode, inputX, inputY,
                entry.geometry.bounds().contains(inputX, inputY),
                entry.geometry.insideClip(inputX, inputY),
                entry.geometry.insideAlternate(flags, inputX, inputY),
                false, nanos, mask
        );
    }

    /**
     * Feeds a routed event to the button visuals and the toggle, then always records it as an
     * event on the entry's node.
     */
    private void button(
            final Entry entry, final NativeUiInput.ButtonEvent button,
            final boolean enabled, final List<Event> events
    ) {
        if (entry.button != null) entry.button.button(button, enabled, visualHovered(entry));
        if (entry.toggle != null) change(entry, entry.toggle.button(button, enabled), events);
        events.add(new Event(entry.node, button, null));
    }

    /**
     * Each change bumps the revision and is offered to every toggle, not just the source. That
     * lets toggles in one group update together, and each node's toggle_state is rewritten to
     * match.
     */
    private void change(final Entry entry, final NativeUiToggle.Change change, final List<Event> events) {
        if (change == null) return;
        ++toggleRevision;
        for (final Entry sibling : entries.values()) {
            if (sibling.toggle == null) continue;
            sibling.toggle.sibling(change);
            sibling.node.properties().addProperty("toggle_state", sibling.toggle.checked());
        }
        events.add(new Event(entry.node, null, change));
    }

    /**
     * Global-scope events are dispatched again as button presses using the event's target and its
     * previous value as phase, and are also forwarded. View-scope events are never forwarded; on
     * an active transition they only trigger directional or tab navigation. All events from
     * re-dispatch and navigation are placed before the forwarded ones.
     */
    private Result deliver(
            final boolean consumed, final List<Event> queued, final int mode,
            final long nanos, final boolean active
    ) {
        final var nested = new ArrayList<Event>();
        final var forwarded = new ArrayList<Event>();
        for (final Event event : queued) {
            if (event.button != null && event.button.scope() == NativeUiInput.Scope.GLOBAL) {
                // Global events are re-dispatched and still forwarded themselves
                nested.addAll(button(event.button.target(), event.button.previous(), mode, nanos, active).events());
                forwarded.add(event);
            } else if (event.button != null && event.button.scope() == NativeUiInput.Scope.VIEW) {
                final var direction = direction(event.button.target());
                if (active && event.button.transition() && direction != null) {
                    nested.addAll(navigate(direction, mode, nanos));
                }
                final Boolean right = tabDirection(event.button.target());
                if (active && event.button.transition() && right != null) {
                    nested.addAll(navigateTab(right, mode, nanos));
                }
            } else {
                forwarded.add(event);
            }
        }
        nested.addAll(forwarded);
        return new Result(consumed, List.copyOf(nested));
    }

    /**
     * Asks focus history for the next target in the given direction. Keyboard focus turns on
     * whenever a target exists, even if it is already focused. After focusing and revealing, a
     * synthetic hover at the revealed box's center updates hover state. Example: a box at x 10,
     * width 20 gets hovered at x 20.
     */
    private List<Event> navigate(
            final NativeUiFocus.Direction direction, final int mode,
            final long nanos
    ) {
        final var next = NativeUiFocus.next(targets(), focused, direction,
                viewportWidth, viewportHeight, history);
        if (next == null) return List.of();
        keyboardFocus(true);
        if (next.box().node() == focused) return List.of();
        final NativeUiFocus.Target revealed = focus(next, true);
        if (revealed == null) return List.of();
        final NativeUiLayout.Rect bounds = revealed.box().bounds();
        return hover(
                bounds.x() + bounds.width() * 0.5f,
                bounds.y() + bounds.height() * 0.5f,
                mode, nanos, true
        ).events();
    }

    /**
     * Focuses a node only if it is among the current focus targets, with keyboard focus and
     * reveal; returns false when it is absent or gone after revealing.
     */
    boolean focus(final NativeUiScene.Node node) {
        final var target = targets().stream()
                .filter(candidate -> candidate.box().node() == node).findFirst().orElse(null);
        if (target == null) return false;
        return focus(target, true) != null;
    }

    /**
     * Refocusing the same node only switches the keyboard flag. Otherwise the old button falls
     * back to its pointer hover and the new one shows keyboard hover, and history records the
     * choice. For keyboard focus the target is looked up again after revealFocus, and null is
     * returned if the node is no longer a target.
     */
    private NativeUiFocus.Target focus(final NativeUiFocus.Target target, final boolean keyboard) {
        if (target.box().node() == focused) {
            keyboardFocus(keyboard);
            return target;
        }
        final Entry previous = indexed.get(focused);
        focused = target.box().node();
        keyboardFocus(keyboard);
        if (previous != null && previous.button != null) {
            previous.button.hover(previous.hovered, previous.enabled);
        }
        final Entry selected = indexed.get(focused);
        if (selected != null && selected.button != null) {
            selected.button.hover(visualHovered(selected), selected.enabled);
        }
        history.select(target);
        if (!keyboard) return target;
        revealFocus.accept(focused);
        return targets().stream()
                .filter(candidate -> candidate.box().node() == focused).findFirst().orElse(null);
    }

    /**
     * A button looks hovered when the pointer is over it, or when keyboard focus is on and it is
     * the focused node.
     */
    private boolean visualHovered(final Entry entry) {
        return entry.hovered || keyboardFocus && entry.node == focused;
    }

    /**
     * Any change of the keyboard flag repaints the hover state of every button, because
     * visualHovered depends on it for the focused node.
     */
    private void keyboardFocus(final boolean active) {
        if (keyboardFocus == active) return;
        keyboardFocus = active;
        for (final Entry entry : entries.values()) {
            if (entry.button != null) entry.button.hover(visualHovered(entry), entry.enabled);
        }
    }

    NativeUiScene.Node focusedForDrawing() {
        return keyboardFocus ? focused : null;
    }

    /**
     * Targets accepted for view-scope mappings: select, the four directions and the two tab
     * directions; the Entry constructor rejects any other view-scope target.
     */
    static boolean supportsViewTarget(final int target) {
        return target == NativeUiInput.symbol("button.menu_select") || direction(target) != null
                || tabDirection(target) != null;
    }

    private static Boolean tabDirection(final int target) {
        if (target == NativeUiInput.symbol("button.menu_tab_left")) return Boolean.FALSE;
        if (target == NativeUiInput.symbol("button.menu_tab_right")) return Boolean.TRUE;
        return null;
    }

    /**
     * Collects navigation-tab toggles in layout order, skipping whole subtrees whose box is
     * hidden, ignored or disabled by its own flag.
     */
    private List<Entry> navigationTabs() {
        final Map<NativeUiScene.Node, Entry> indexed = new IdentityHashMap<>();
        for (final Entry entry : entries.values()) indexed.put(entry.node, entry);
        final var tabs = new ArrayList<Entry>();
        if (root != null) navigationTabs(root, indexed, tabs);
        return tabs;
    }

    private static void navigationTabs(
            final NativeUiLayout.Box box, final Map<NativeUiScene.Node, Entry> indexed,
            final List<Entry> tabs
    ) {
        final NativeUiScene.Node node = box.node();
        if (!node.flag("visible", true) || node.flag("ignored", false) || !node.flag("enabled", true)) return;
        final Entry entry = indexed.get(node);
        if (entry != null && entry.toggle != null
                && entry.toggleDefinition.group() == NativeUiInput.symbol("navigation_tab")) tabs.add(entry);
        for (final NativeUiLayout.Box child : box.children()) navigationTabs(child, indexed, tabs);
    }

    /**
     * Picks the nearest tab index after the checked one (right) or before it (left), wrapping to
     * the other end only when the checked tab is at the extreme. Example: indices 0,1,2 with 2
     * checked, going right, wrap to 0. If no tab is checked, current stays 0. An index of -1
     * selects nothing.
     */
    private List<Event> navigateTab(final boolean right, final int mode, final long nanos) {
        final var tabs = navigationTabs();
        if (tabs.isEmpty()) return List.of();
        int current = 0;
        int minimum = Integer.MAX_VALUE;
        int maximum = Integer.MIN_VALUE;
        for (final Entry entry : tabs) {
            if (entry.toggle.checked()) current = entry.toggleDefinition.index(0);
        }
        int selected = right ? Integer.MAX_VALUE : Integer.MIN_VALUE;
        boolean found = false;
        for (final Entry entry : tabs) {
            final int index = entry.toggleDefinition.index(0);
            minimum = Math.min(minimum, index);
            maximum = Math.max(maximum, index);
            if (right ? current < index && index < selected : selected < index && index < current) {
                selected = index;
                found = true;
            }
        }
        if (!found) {
            if ((right ? maximum : minimum) != current) return List.of();
            selected = right ? minimum : maximum;
        }
        if (selected == -1) return List.of();

        // Every tab is rebound, so exactly those with the selected index end up checked. The
        // previously checked one is remembered for a hover-out.
        ++toggleRevision;
        Entry previous = null;
        Entry target = null;
        for (final Entry entry : tabs) {
            final boolean checked = entry.toggleDefinition.index(0) == selected;
            if (checked) target = entry;
            else if (entry.toggle.checked()) previous = entry;
            entry.toggle.bindChecked(checked);
            entry.node.properties().addProperty("toggle_state", checked);
        }
        if (target == null) return List.of();

        final var events = new ArrayList<Event>();
        final Entry selectedTarget = target;
        final var focus = targets().stream()
                .filter(candidate -> candidate.box().node() == selectedTarget.node).findFirst().orElse(null);
        // When the new tab is a focus target, focusing it and hovering its center drive the hover
        // events. Otherwise hover-out on the old tab and hover-in on the new one are simulated
        // through tabHover and passed through deliver.
        if (focus != null) {
            final var revealed = focus(focus, true);
            if (revealed != null) {
                final var bounds = revealed.box().bounds();
                events.addAll(hoverAt(
                        bounds.x() + bounds.width() * 0.5f,
                        bounds.y() + bounds.height() * 0.5f,
                        mode, nanos, true
                ).events());
            }
            events.add(new Event(target.node, null,
                    new NativeUiToggle.Change(target.toggleDefinition.group(), selected, true, false, false)));
            return List.copyOf(events);
        }
        events.add(new Event(target.node, null,
                new NativeUiToggle.Change(target.toggleDefinition.group(), selected, true, false, false)));
        final var hover = new ArrayList<Event>();
        if (previous != null) tabHover(previous, true, hover);
        tabHover(target, false, hover);
        events.addAll(deliver(false, hover, mode, nanos, true).events());
        return List.copyOf(events);
    }

    /**
     * Simulates the pointer at the entry's center. It counts as enabled when every frame for the
     * entry is enabled, which also holds when it has no frame. forcedOut treats the pointer as
     * blocked so the entry loses hover.
     */
    private void tabHover(final Entry entry, final boolean forcedOut, final List<Event> events) {
        final NativeUiInput.Bounds bounds = entry.geometry.bounds();
        final float x = bounds.x() + bounds.width() * 0.5f;
        final float y = bounds.y() + bounds.height() * 0.5f;
        final boolean enabled = frames.stream().filter(frame -> frame.entry == entry).allMatch(Frame::enabled);
        final var result = entry.input.pointer(entry.hovered, bounds.contains(x, y)
                && entry.geometry.insideClip(x, y), forcedOut || !enabled, 0);
        entry.hovered = result.hover().hovered();
        change(entry, entry.toggle.hover(entry.hovered), events);
        for (final NativeUiInput.ButtonEvent button : result.hover().events()) {
            events.add(new Event(entry.node, button, null));
        }
    }

    private static NativeUiFocus.Direction direction(final int target) {
        if (target == NativeUiInput.symbol("button.menu_up")) return NativeUiFocus.Direction.UP;
        if (target == NativeUiInput.symbol("button.menu_down")) return NativeUiFocus.Direction.DOWN;
        if (target == NativeUiInput.symbol("button.menu_left")) return NativeUiFocus.Direction.LEFT;
        if (target == NativeUiInput.symbol("button.menu_right")) return NativeUiFocus.Direction.RIGHT;
        return null;
    }

    /**
     * Focus targets are derived from the current layout root with no filter; before the first
     * layout there are none.
     */
    private List<NativeUiFocus.Target> targets() {
        return root == null ? List.of() : NativeUiFocus.targets(root, node -> true);
    }

    /**
     * True only while the node is hovered and one of its hover bindings names the given target.
     */
    boolean hovered(final NativeUiScene.Node node, final int target) {
        final Entry entry = indexed.get(node);
        return entry != null && entry.hovered && entry.definition.hoverBindings().stream()
                .anyMatch(binding -> binding.target() == target);
    }

    NativeUiInput.Bounds bounds(final NativeUiScene.Node node) {
        final Entry entry = indexed.get(node);
        return entry == null ? null : entry.geometry.bounds();
    }

    NativeUiScene.Node focused() {
        return focused;
    }

    /**
     * False for any node that was not drawn, or was drawn disabled, in the last layout.
     */
    boolean enabled(final NativeUiScene.Node node) {
        return frames.stream().anyMatch(frame -> frame.entry.node == node && frame.enabled);
    }

    boolean captures(final String source) {
        return router.captures(NativeUiInput.symbol(source));
    }

    record Event(NativeUiScene.Node node, NativeUiInput.ButtonEvent button, NativeUiToggle.Change change) {
        String collection() {
            final var value = property("#collection_name");
            return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()
                    ? value.getAsString() : "";
        }

        /**
         * Accepts only integer-looking JSON numbers from the property bag. Decimals, exponents,
         * unparsable text and overly wide values yield -1. Example: 7 gives 7, while 7.0 gives -1.
         */
        int collectionIndex() {
            final var value = property("#collection_index");
            if (value == null || !value.isJsonPrimitive()
                    || !value.getAsJsonPrimitive().isNumber()) return -1;
            final String encoded = value.getAsString();
            if (encoded.indexOf('.') >= 0 || encoded.indexOf('e') >= 0 || encoded.indexOf('E') >= 0) return -1;
            try {
                final var integer = new BigInteger(encoded);
                return integer.bitLength() <= (integer.signum() < 0 ? 63 : 64)
                        ? integer.intValue() : -1;
            } catch (final NumberFormatException ignored) {
                return -1;
            }
        }

        private JsonElement property(final String name) {
            final var bag = node.properties().get("property_bag");
            return bag != null && bag.isJsonObject() ? bag.getAsJsonObject().get(name) : null;
        }
    }

    record Result(boolean consumed, List<Event> events) {
    }

    private record Identity(
            String name, String type, String slot, String collection,
            String index, String factoryInstance, int occurrence
    ) {
    }

    private record Frame(Entry entry, boolean enabled) {
    }

    /**
     * Per-control state kept across scene rebuilds while its definitions stay unchanged. node is
     * the one mutable link, repointed to the newest tree's node on reuse.
     */
    private static final class Entry {
        private final List<Identity> key;
        private NativeUiScene.Node node;
        private final NativeUiInput definition;
        private final NativeUiToggle toggleDefinition;
        private final NativeUiButton buttonDefinition;
        private final NativeUiInput.State input;
        private final NativeUiToggle.State toggle;
        private final NativeUiButton.State button;
        /**
         * ownEnabled, ownVisible and ignored mirror the node's own flags. enabled and visible are
         * the effective values inherited from ancestors.
         */
        private boolean ownEnabled;
        private boolean ownVisible;
        private boolean ignored;
        private boolean visible = true;
        private boolean enabled;
        private NativeUiInput.Geometry geometry;
        private boolean hovered;
        /**
         * Last toggle_state read from the scene, or null when the node carried no boolean;
         * restoreToggleBindings and collect compare against it.
         */
        private Boolean binding;

        private Entry(
                final List<Identity> key, final NativeUiScene.Node node,
                final NativeUiInput input,
                final NativeUiToggle toggle, final NativeUiButton button,
                final boolean enabled,
                final BiConsumer<NativeUiScene.Node, Boolean> visibility
        ) {
            this.key = key;
            this.node = node;
            definition = input;
            toggleDefinition = toggle;
            buttonDefinition = button;
            ownEnabled = node.flag("enabled", true);
            ownVisible = node.flag("visible", true);
            ignored = node.flag("ignored", false);
            this.enabled = enabled;
            final NativeUiInput.Options options = input.options();
            // The constructor rejects unsupported input configurations with
            // IllegalArgumentException before any state is built. These include global or view
            // wildcards, view mappings to unsupported targets, modal and controller-specific
            // options, and grid toggles without a forced index.
            if (options.wildcard() && options.wildcardScope() == NativeUiInput.Scope.GLOBAL) {
                throw new IllegalArgumentException(
                        "Unsupported recursive native global wildcard");
            }
            if (options.wildcard() && options.wildcardScope() == NativeUiInput.Scope.VIEW
                    || input.mappings().stream().anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.VIEW
                    && !supportsViewTarget(mapping.target()))
                    || input.hoverBindings().stream().anyMatch(mapping -> mapping.scope() == NativeUiInput.Scope.VIEW
                    && !supportsViewTarget(mapping.target()))) {
                throw new IllegalArgumentException("Unsupported native view-owned input");
            }
            if (options.modal() || options.inlineModal()
                    || options.alwaysHandleControllerDirection()
                    || options.preventTouchInput()
                    || options.gamepadDeflectionMode()) {
                throw new IllegalArgumentException("Unsupported native input screen dispatch");
            }
            this.input = new NativeUiInput.State(input);
            if (toggle != null && toggle.forcedIndex() < 0
                    && !node.string("toggle_grid_collection_name", "").isEmpty()) {
                throw new IllegalArgumentException(
                        "Unsupported native toggle collection index");
            }
            this.toggle = toggle == null ? null
                    : new NativeUiToggle.State(toggle, 0);
            this.button = button == null ? null : new NativeUiButton.State(button, visibility);
        }
    }
}
