/*
 * Wraps a NativeUiAnimations instance around one node tree and keeps a parent index of that tree,
 * so destroy_at_end callbacks can climb from an animated node to a factory ancestor. The caller
 * feeds time through advance and swaps in a new tree through replaceRoot, where nodes that match
 * keep their progress. It then polls active, exiting and exitComplete to decide when an overlay or
 * screen may close. The clock kept here only moves forward, and exitComplete compares it with the
 * deadline set by requestExit. Retired factory nodes collect in a list until drainRetiredFactories
 * hands them out.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The animation life of one scene: advancing, carrying progress over when the scene is rebuilt,
 * the exit animation before a screen closes, and factory controls retired by destroy_at_end.
 */
public final class NativeUiAnimationLifecycle {
    /**
     * The play event that requestExit fires and that exitDuration looks for on root tracks; both
     * must keep using this same string.
     */
    static final String EXIT_EVENT = "screen.exit_pop";
    /**
     * An exit never holds a screen open longer than ten seconds.
     */
    private static final long MAX_EXIT = 10_000_000_000L;
    private final NativeUiAnimations animations;
    /**
     * Filled by destroy during animation callbacks and emptied only by drainRetiredFactories.
     */
    private final List<NativeUiScene.Node> retired = new ArrayList<>();
    /**
     * Maps each child to its parent by identity and is rebuilt by index for every new tree; the
     * root has no entry, which ends the upward walk in destroy.
     */
    private Map<NativeUiScene.Node, NativeUiScene.Node> parents = Map.of();
    private NativeUiScene.Node root;
    private long now;
    /**
     * Nanosecond deadline of the running exit, or -1 while none was requested; nothing resets it,
     * so a second requestExit returns false.
     */
    private long exitEnd = -1L;

    public NativeUiAnimationLifecycle(final NativeUiScene.Node root) {
        // destroy is passed in as the destroy_at_end handler; the completion callback does nothing
        // here.
        this.animations = new NativeUiAnimations(this::destroy, completion -> {
        });
        this.index(root);
    }

    public NativeUiAnimations animations() {
        return this.animations;
    }

    public void advance(final long now) {
        // The stored clock keeps its maximum, so an earlier timestamp cannot move exitComplete
        // back to false.
        this.now = Math.max(this.now, now);
        this.animations.advance(this.root, now);
    }

    /**
     * Nodes at the same path (names, types and sibling order) keep their animation state.
     */
    public void replaceRoot(final NativeUiScene.Node next, final long now) {
        final Map<String, NativeUiScene.Node> previous = new HashMap<>();
        paths(this.root, "", previous);
        final Map<String, NativeUiScene.Node> current = new HashMap<>();
        paths(next, "", current);
        final Map<NativeUiScene.Node, NativeUiScene.Node> replacements = new IdentityHashMap<>();
        // Each new node is keyed by the old node at the same path, or by itself when the path is
        // new; old nodes whose path vanished get no entry.
        current.forEach((path, node) -> {
            final NativeUiScene.Node old = previous.get(path);
            replacements.put(old == null ? node : old, node);
        });
        this.animations.reconcile(replacements, now);
        // From here on, root and parents describe the new tree, which advance, active and destroy
        // then use.
        this.index(next);
        this.now = Math.max(this.now, now);
    }

    /**
     * True while any self-playing animation chain still runs, for overlays that last as long as
     * their animations.
     */
    public boolean active() {
        final Set<String> ends = new HashSet<>();
        // The empty end event stands for chains without an end_event and is always checked, even
        // for a tree with no tracks.
        ends.add("");
        collectEnds(this.root, ends);
        return ends.stream().anyMatch(end -> !this.animations.completions(this.root, "", end).isEmpty());
    }

    /**
     * Starts the exit animation. False when the scene has none (or one is already running), so the
     * caller closes at once.
     */
    public boolean requestExit(final long now) {
        if (this.exitEnd >= 0L) return false;
        final long duration = exitDuration(this.root);
        if (duration <= 0L) return false;
        // Example: a 0.5 s chain requested at 2_000_000_000 ns ends at 2_500_000_000 ns; a chain
        // longer than ten seconds is cut at now + MAX_EXIT.
        this.exitEnd = now + Math.min(duration, MAX_EXIT);
        this.animations.event(this.root, EXIT_EVENT, now);
        return true;
    }

    public boolean exiting() {
        return this.exitEnd >= 0L;
    }

    public boolean exitComplete() {
        // Becomes true only after advance or replaceRoot has moved the stored clock to or past the
        // deadline.
        return this.exitEnd >= 0L && this.now >= this.exitEnd;
    }

    /**
     * Factory controls whose destroy_at_end fired since the last call.
     */
    public Iterable<NativeUiScene.Node> drainRetiredFactories() {
        // Copying before clearing hands out each retired node once, in an unmodifiable list, while
        // later destroys go into the emptied list.
        final List<NativeUiScene.Node> result = List.copyOf(this.retired);
        this.retired.clear();
        return result;
    }

    /**
     * destroy_at_end names the animated control or one of its ancestors; only factory controls can
     * be destroyed.
     */
    private boolean destroy(final NativeUiScene.Node node, final String name) {
        // The first match on the way up wins; an ancestor with the right name but no
        // factory_instance_id is passed over and the walk goes on above it.
        for (NativeUiScene.Node current = node; current != null; current = this.parents.get(current)) {
            if (current.name().equals(name) && current.properties().has("factory_instance_id")) {
                this.retired.add(current);
                return true;
            }
        }
        return false;
    }

    private void index(final NativeUiScene.Node root) {
        this.root = root;
        final Map<NativeUiScene.Node, NativeUiScene.Node> parents = new IdentityHashMap<>();
        parents(root, parents);
        this.parents = parents;
    }

    private static void parents(final NativeUiScene.Node node, final Map<NativeUiScene.Node, NativeUiScene.Node> parents) {
        for (final NativeUiScene.Node child : node.children()) {
            parents.put(child, node);
            parents(child, parents);
        }
    }

    private static void paths(final NativeUiScene.Node node, final String path, final Map<String, NativeUiScene.Node> result) {
        result.put(path, node);
        final Map<String, Integer> occurrences = new HashMap<>();
        for (final NativeUiScene.Node child : node.children()) {
            // The length prefix stops names that contain ':' or '/' from colliding, and the
            // counter tells apart siblings with the same name and type: a second child "a" of type
            // "panel" under the root gets "/1:a:panel:1".
            final String key = child.name().length() + ":" + child.name() + ":" + child.type();
            paths(child, path + '/' + key + ':' + (occurrences.merge(key, 1, Integer::sum) - 1), result);
        }
    }

    private static void collectEnds(final NativeUiScene.Node node, final Set<String> ends) {
        // Tracks without an end_event add the empty string.
        for (final JsonObject track : tracks(node)) ends.add(NativeUiScene.string(track, "end_event", ""));
        for (final NativeUiScene.Node child : node.children()) collectEnds(child, ends);
    }

    /**
     * The longest exit chain in nanoseconds: each root track started by the exit event, followed
     * through its successors, lasts its delay plus its duration (at least 0.01 s).
     */
    private static long exitDuration(final NativeUiScene.Node node) {
        long longest = 0L;
        final JsonObject program = node.properties().getAsJsonObject("animation_program");
        if (program != null) {
            final List<JsonObject> tracks = tracks(node);
            for (final JsonElement root : program.getAsJsonArray("roots")) {
                int index = root.getAsInt();
                if (index < 0 || index >= tracks.size() || !NativeUiScene.string(tracks.get(index), "play_event", "").equals(EXIT_EVENT)) continue;
                double seconds = 0.0D;
                // visited caps the walk at the number of tracks, so next_index links that loop
                // back still end; an index outside the list also ends the chain.
                for (int visited = 0; index >= 0 && index < tracks.size() && visited < tracks.size(); visited++) {
                    final JsonObject track = tracks.get(index);
                    // delay takes precedence over start_delay. Example: delay 0.2 and duration
                    // 0.3, followed by a track with no duration, gives 0.2 + 0.3 + 0.01 = 0.51 s,
                    // or 510_000_000 ns.
                    seconds += number(track, "delay", number(track, "start_delay", 0.0D)) + Math.max(0.01D, number(track, "duration", 0.0D));
                    index = track.has("next_index") ? track.get("next_index").getAsInt() : -1;
                }
                longest = Math.max(longest, (long) (seconds * 1_000_000_000D));
            }
        }
        // The exit lasts as long as the longest chain anywhere in the tree, not the sum of the
        // chains.
        for (final NativeUiScene.Node child : node.children()) longest = Math.max(longest, exitDuration(child));
        return longest;
    }

    private static List<JsonObject> tracks(final NativeUiScene.Node node) {
        final JsonObject program = node.properties().getAsJsonObject("animation_program");
        if (program == null) return List.of();
        final JsonArray tracks = program.getAsJsonArray("tracks");
        final List<JsonObject> result = new ArrayList<>();
        for (final JsonElement track : tracks) result.add(track.getAsJsonObject());
        return result;
    }

    private static double number(final JsonObject value, final String key, final double fallback) {
        // An absent key and a JSON null both give the fallback.
        return value.has(key) && !value.get(key).isJsonNull() ? value.get(key).getAsDouble() : fallback;
    }
}
