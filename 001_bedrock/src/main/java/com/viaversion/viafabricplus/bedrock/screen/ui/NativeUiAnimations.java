/*
 * Keeps animation state for each node of a native UI scene tree, built from the node's
 * "animation_program" JSON (a list of tracks plus root track indices) and advanced by nanosecond
 * timestamps. Time enters through advance (a whole subtree, via a cached list of entries that have
 * tracks), opacity/opacityAt (one node, which is also marked rendered) and event (a named event
 * pushed down the subtree); layout code reads the resulting overrides back through dimension,
 * color and source. Tracks chain through next_index within a single advance call, and finished
 * tracks can emit end events that are replayed on the same entry and then passed to the completion
 * consumer. reconcile must run after the tree is rebuilt so that state moves to the replacement
 * nodes and the cached index is dropped.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.draberia.viabedrock.api.model.CameraEase;

/// The native UI animation manager. It evaluates animation tracks and stores overrides for
/// geometry, alpha, color and texture coordinates. Overrides are keyed by
/// [NativeUiScene.Node] identity.
public final class NativeUiAnimations {
    /**
     * Keyed by node identity, so a structurally equal but distinct node gets fresh state;
     * reconcile is the only path that carries state over to a replacement node.
     */
    private final Map<NativeUiScene.Node, Entry> entries = new IdentityHashMap<>();
    /**
     * Called with the node and the track's destroy_at_end name when that track finishes; a true
     * result ends the chain there, so no successor is started.
     */
    private final BiPredicate<NativeUiScene.Node, String> destroy;
    /**
     * Receives each completion after the owning entry has replayed the end event on its own
     * tracks.
     */
    private final Consumer<Completion> completed;
    /**
     * Root whose subtree was last indexed into managers; reconcile nulls it so the next advance
     * rebuilds the list.
     */
    private NativeUiScene.Node indexedRoot;
    private List<Entry> managers = List.of();
    /**
     * Bumped when a sampled size or offset changes, when a destroy succeeds and on every
     * reconcile; the value itself has no meaning beyond changing.
     */
    private long layoutRevision;
    /**
     * Bumped only when an alpha track's sampled value differs from the stored one.
     */
    private long opacityRevision;

    /// Returns a token that changes whenever any retained animation changes geometry.
    public long layoutRevision() {
        return this.layoutRevision;
    }

    /// Returns a token changed by alpha transitions.
    public long opacityRevision() {
        return this.opacityRevision;
    }

    /// Rebinds existing program state to replacement nodes. Nodes whose animation program is
    /// unchanged retain their current values so a transition continues rather than snapping
    /// back to its first keyframe.
    void reconcile(final Map<NativeUiScene.Node, NativeUiScene.Node> replacements, final long now) {
        // Old nodes missing from the replacement map lose their state, because entries is replaced
        // by this map wholesale below.
        final Map<NativeUiScene.Node, Entry> retained = new IdentityHashMap<>();
        for (final Map.Entry<NativeUiScene.Node, NativeUiScene.Node> replacement : replacements.entrySet()) {
            final NativeUiScene.Node node = replacement.getValue();
            final Entry previous = this.entries.get(replacement.getKey());
            final Entry entry;
            // The old and new program JSON are compared by value; any difference in tracks or
            // roots restarts the node from its first keyframes.
            if (previous != null && Objects.equals(
                previous.node.properties().get("animation_program"),
                node.properties().get("animation_program")
            )) {
                // Advances under the old node first, so time up to now is credited to the running
                // tracks before the node is swapped.
                previous.advance(now);
                previous.node = node;
                // The replacement node may carry different "aseprite" metadata or a different
                // type, so the atlas is re-parsed from it.
                previous.bindAseprite();
                // A layout edit is not necessarily a new program: its unanimated opacity must not
                // reset a retained fade, but an animated channel still owns that value.
                if (previous.definitions.stream().noneMatch(definition -> definition.alpha)) {
                    previous.current = previous.potential = Math.clamp(node.number("alpha", 1), 0, 1);
                }
                entry = previous;
            } else {
                entry = new Entry(node, now);
            }
            retained.put(node, entry);
        }
        this.entries.clear();
        this.entries.putAll(retained);
        // The old root no longer matches any node in the rebuilt tree, so the cached manager list
        // is discarded and rebuilt on the next advance.
        this.indexedRoot = null;
        this.managers = List.of();
        this.layoutRevision++;
    }

    /**
     * Returns the animated size or offset for one axis (0 for x, anything else for y). It returns
     * null when the node has no entry, the property is neither "size" nor "offset", or no track of
     * that kind has sampled yet.
     */
    NativeUiDimension dimension(NativeUiScene.Node node, String property, int axis) {
        Entry entry = this.entries.get(node);
        if (entry == null) {
            return null;
        }
        Vector vector = switch (property) {
            case "size" -> entry.size;
            case "offset" -> entry.offset;
            default -> null;
        };
        return vector == null
            ? null
            : axis == 0
                ? vector.x
                : vector.y;
    }

    /**
     * Null until a color track on an image node has sampled at least once.
     */
    NativeUiColor color(NativeUiScene.Node node) {
        Entry entry = this.entries.get(node);
        return entry == null
            ? null
            : entry.color;
    }

    /**
     * Builds the image source rectangle. Animated texture coordinates are resolved against the
     * texture extent; otherwise the authored "uv" and "uv_size" are used, and the crop is scaled
     * by extent over atlas size when aseprite metadata is bound. Example: a flipbook position of
     * frame 2 of 4 on a 64-wide texture resolves to 64/4*2 + 1/256 ≈ 32.004.
     */
    NativeUiImageRegions.Source source(NativeUiScene.Node node, int width, int height) {
        Entry entry = this.entries.get(node);
        float cropWidth = NativeUiLayout.vector(node, "uv_size", 0, width);
        float cropHeight = NativeUiLayout.vector(node, "uv_size", 1, height);
        var atlas = entry == null ? null : entry.aseprite;
        return new NativeUiImageRegions.Source(
            entry != null && entry.u != null
                ? entry.u.resolve(width)
                : NativeUiLayout.vector(node, "uv", 0, 0),
            entry != null && entry.v != null
                ? entry.v.resolve(height)
                : NativeUiLayout.vector(node, "uv", 1, 0),
            entry != null && entry.width != null
                ? entry.width.resolve(width)
                : atlas != null && atlas.width() != 0
                    ? width / atlas.width() * cropWidth
                    : cropWidth,
            entry != null && entry.height != null
                ? entry.height.resolve(height)
                : atlas != null && atlas.height() != 0
                    ? height / atlas.height() * cropHeight
                    : cropHeight
        );
    }

    /**
     * The default setup never destroys nodes and ignores completions.
     */
    public NativeUiAnimations() {
        this((node, name) -> false);
    }

    NativeUiAnimations(BiPredicate<NativeUiScene.Node, String> destroy) {
        this(destroy, event -> {});
    }

    NativeUiAnimations(BiPredicate<NativeUiScene.Node, String> destroy, Consumer<Completion> completed) {
        this.destroy = destroy;
        this.completed = completed;
    }

    /**
     * The track is the index of the track that ended; the event is its end_event name.
     */
    record Completion(NativeUiScene.Node node, int track, String event) {}

    /**
     * Walks the whole subtree and maps each node to the track indices whose chain, started by the
     * play event, ends in the given completion event. Nodes with no match are left out, so an
     * empty map means none.
     */
    Map<NativeUiScene.Node, Set<Integer>> completions(NativeUiScene.Node node, String play, String completion) {
        final Map<NativeUiScene.Node, Set<Integer>> result = new IdentityHashMap<>();
        this.collectCompletions(node, play, completion, result);
        return result;
    }

    private void collectCompletions(NativeUiScene.Node node, String play, String completion, Map<NativeUiScene.Node, Set<Integer>> result) {
        final Entry entry = this.entries.get(node);
        if (entry != null) {
            final Set<Integer> tracks = entry.completions(play, completion);
            if (!tracks.isEmpty()) {
                result.put(node, tracks);
            }
        }
        for (final NativeUiScene.Node child : node.children()) {
            this.collectCompletions(child, play, completion, result);
        }
    }

    /**
     * Creates the entry on first use with now as its start time. Marking it rendered before
     * advancing lets wait_until_rendered tracks begin playing in this same call.
     */
    public NativeUiPresentation.Opacity opacity(NativeUiScene.Node node, long now) {
        Entry entry = this.entries.computeIfAbsent(node, value -> new Entry(value, now));
        entry.rendered();
        entry.advance(now);
        return entry.opacity();
    }

    /**
     * The entry's clock starts at zero here, so elapsed is the time since the animation began
     * rather than a wall-clock timestamp.
     */
    public NativeUiPresentation.Opacity opacityAt(NativeUiScene.Node node, long elapsed) {
        Entry entry = this.entries.computeIfAbsent(node, value -> new Entry(value, 0));
        entry.rendered();
        entry.advance(elapsed);
        return entry.opacity();
    }

    /**
     * The manager list is rebuilt only when the root identity changes, so repeated frames on the
     * same tree skip the full tree walk.
     */
    void advance(NativeUiScene.Node node, long elapsed) {
        if (this.indexedRoot != node) {
            List<Entry> managers = new ArrayList<>();
            this.collectManagers(node, managers);
            this.managers = List.copyOf(managers);
            this.indexedRoot = node;
        }
        for (Entry manager : this.managers) {
            manager.advance(elapsed);
        }
    }

    /**
     * Creates entries with a zero start time for every node in the subtree, but keeps only those
     * with at least one track; nodes without animations are never advanced here.
     */
    private void collectManagers(NativeUiScene.Node node, List<Entry> managers) {
        final Entry entry = this.entries.computeIfAbsent(node, value -> new Entry(value, 0));
        if (!entry.definitions.isEmpty()) {
            managers.add(entry);
        }
        for (final NativeUiScene.Node child : node.children()) {
            this.collectManagers(child, managers);
        }
    }

    /**
     * Advances before applying the event, so time that passed before the event counts toward the
     * old states. Children receive the same timestamp.
     */
    public void event(NativeUiScene.Node node, String event, long now) {
        Entry entry = this.entries.computeIfAbsent(node, value -> new Entry(value, now));
        entry.advance(now);
        entry.event(event);
        for (final NativeUiScene.Node child : node.children()) {
            this.event(child, event, now);
        }
    }

    /**
     * Per-node state. times holds seconds per track, states holds the wait condition per track,
     * and active lists the running track indices (the roots at first, with successors appended).
     * current is the sampled alpha; potential is the highest alpha the baseline or any alpha track
     * can reach. last is the previous timestamp.
     */
    private final class Entry {
        NativeUiScene.Node node;
        final List<Definition> definitions = new ArrayList<>();
        final List<Integer> active = new ArrayList<>();
        final float[] times;
        final State[] states;
        final NativeUiFlipbook[] flipbooks;
        final NativeUiAseprite[] aseprites;
        NativeUiAseprite.Metadata aseprite;
        Vector size;
        Vector offset;
        NativeUiColor color;
        TextureCoordinate u;
        TextureCoordinate v;
        TextureCoordinate width;
        TextureCoordinate height;
        float current;
        float potential;
        boolean rendered;
        /**
         * Lets the first advance at exactly the creation timestamp run once, while later repeats
         * of the same timestamp are ignored.
         */
        boolean advanced;
        long last;

        Entry(final NativeUiScene.Node node, final long now) {
            this.node = node;
            this.last = now;
            // The authored opacity remains the baseline until an animation overrides it.
            this.current = this.potential = Math.clamp(node.number("alpha", 1), 0, 1);
            final JsonObject program = node.properties().getAsJsonObject("animation_program");
            if (program != null) {
                for (final JsonElement value : program.getAsJsonArray("tracks")) {
                    // The unclamped authored alpha is passed so that scale_from_starting_alpha
                    // tracks can scale by it.
                    final Definition definition = new Definition(value.getAsJsonObject(), node.number("alpha", 1));
                    this.definitions.add(definition);
                    if (definition.alpha) {
                        // Example: authored alpha 0.5 and a scaled track from 0 to 1 gives
                        // potential max(0.5, 1*0.5) = 0.5; without scaling it gives 1.
                        this.potential = Math.max(this.potential, Math.max(definition.track.from, definition.track.to) * definition.alphaScale);
                    }
                }
                for (final JsonElement root : program.getAsJsonArray("roots")) {
                    this.active.add(root.getAsInt());
                }
            }
            this.times = new float[this.definitions.size()];
            this.states = new State[this.definitions.size()];
            this.flipbooks = new NativeUiFlipbook[this.definitions.size()];
            this.aseprites = new NativeUiAseprite[this.definitions.size()];
            this.bindAseprite();
            for (int i = 0; i < this.definitions.size(); i++) {
                final Definition definition = this.definitions.get(i);
                // next_index must be -1 (end of chain) or a valid track index.
                if (definition.next < -1 || definition.next >= this.definitions.size()) {
                    throw new IllegalArgumentException("Invalid UI animation successor");
                }
                if (definition.flipbook) {
                    this.flipbooks[i] = new NativeUiFlipbook(definition.fps, definition.frames, definition.looping, definition.reversible, definition.vertical);
                }
                if (definition.aseprite) {
                    this.aseprites[i] = new NativeUiAseprite();
                }
                // rendered is still false at this point, so tracks that wait for rendering start
                // in RENDER.
                this.states[i] = this.initial(definition);
            }
            for (final int root : this.active) {
                if (root < 0 || root >= this.definitions.size()) {
                    throw new IllegalArgumentException("Invalid UI animation root");
                }
                final Definition definition = this.definitions.get(root);
                // Each root's first keyframe is applied immediately, so overrides exist before any
                // time has passed.
                this.sample(root, definition, 0, true);
            }
        }

        /**
         * Metadata is bound only for image nodes that have at least one aseprite track; otherwise
         * it is cleared to null.
         */
        void bindAseprite() {
            this.aseprite = this.node.type().equals("image")
                && this.definitions.stream().anyMatch(definition -> definition.aseprite)
                ? NativeUiAseprite.Metadata.parse(this.node.properties().get("aseprite")) : null;
        }

        /**
         * A track with a play event waits for that event, a track that waits for rendering waits
         * until the node is rendered, and every other track plays at once.
         */
        State initial(Definition definition) {
            return !definition.play.isEmpty()
                ? State.EVENT
                : definition.waitForRender && !this.rendered ? State.RENDER : State.PLAYING;
        }

        /**
         * Promotes every track waiting in RENDER, including tracks that are not active yet.
         */
        void rendered() {
            this.rendered = true;
            for (int i = 0; i < this.states.length; i++) {
                if (this.states[i] == State.RENDER) {
                    this.states[i] = State.PLAYING;
                }
            }
        }

        /**
         * Only active tracks react. A play match resumes the track without touching its time. A
         * reset match rewinds it to its first keyframe and its initial wait state. When play and
         * reset share a name, the play branch wins.
         */
        void event(String event) {
            for (final int index : List.copyOf(this.active)) {
                final Definition definition = this.definitions.get(index);
                if (!definition.play.isEmpty() && definition.play.equals(event)) {
                    this.states[index] = definition.waitForRender && !this.rendered ? State.RENDER : State.PLAYING;
                } else if (!definition.reset.isEmpty() && definition.reset.equals(event)) {
                    this.times[index] = 0;
                    this.states[index] = this.initial(definition);
                    this.sample(index, definition, 0, true);
                }
            }
        }

        /**
         * For each active root triggered by play (an empty play matches roots without a play
         * event), follows next_index until the chain ends or reaches a track with its own play
         * event. The visit count, bounded by the track count, stops cycles. Example: root 0 → 1,
         * and track 1 has end "done": completion "done" yields {1}.
         */
        Set<Integer> completions(String play, String completion) {
            final Set<Integer> result = new HashSet<>();
            for (final int root : this.active) {
                if (!this.definitions.get(root).play.equals(play)) {
                    continue;
                }
                int index = root;
                for (int visited = 0; visited < this.definitions.size(); visited++) {
                    Definition definition = this.definitions.get(index);
                    if (index != root && !definition.play.isEmpty()) {
                        break;
                    }
                    if (definition.next < 0) {
                        if (definition.end.equals(completion)) {
                            result.add(index);
                        }
                        break;
                    }
                    index = definition.next;
                }
            }
            return result;
        }

        void advance(long now) {
            // Timestamps that move backwards are ignored, so out-of-order calls cannot produce a
            // negative delta.
            if (now < this.last || this.advanced && now == this.last) {
                return;
            }
            this.advanced = true;
            // Nanoseconds to seconds: 16,666,667 ns becomes about 0.0167 s.
            float delta = (float) ((now - this.last) / 1_000_000_000D);
            this.last = now;
            if (this.active.isEmpty()) {
                return;
            }
            final ArrayDeque<Step> next = new ArrayDeque<>();
            final ArrayList<Completion> events = new ArrayList<>();
            // Iterates over a copy because update removes finished tracks from active.
            for (final int index : List.copyOf(this.active)) {
                this.update(index, delta, next, events);
            }
            int transitions = 0;
            // Successors run in the same call using the leftover time, so a short chain can cover
            // several tracks in one frame. The cap turns a chain that never settles into an
            // exception instead of an endless loop.
            while (!next.isEmpty()) {
                if (++transitions > 65_536) {
                    throw new IllegalArgumentException("UI animation chain does not settle in this frame");
                }
                final Step step = next.removeFirst();
                this.active.add(step.index);
                this.update(step.index, step.delta, next, events);
            }
            // Completions are handled only after every track has updated, so an end event cannot
            // start or reset a track in the middle of this pass.
            for (final Completion event : events) {
                this.event(event.event());
                NativeUiAnimations.this.completed.accept(event);
            }
        }

        /**
         * Returns at once unless the track is PLAYING. An image-only track on a non-image node
         * skips every branch and finishes right away.
         */
        void update(int index, float delta, ArrayDeque<Step> next, List<Completion> events) {
            if (this.states[index] != State.PLAYING) {
                return;
            }
            final Definition definition = this.definitions.get(index);
            final boolean applicable = !definition.image || this.node.type().equals("image");
            if (applicable && definition.aseprite) {
                // Aseprite tracks never finish. Each frame's coordinates are stored with one frame
                // and the coordinate as offset, so resolve returns the raw value.
                final var frame = this.aseprites[index].advance(this.aseprite, delta);
                if (frame != null) {
                    this.u = new TextureCoordinate(0, 1, frame.x());
                    this.v = new TextureCoordinate(0, 1, frame.y());
                }
                return;
            }
            if (applicable && definition.flipbook) {
                final NativeUiFlipbook flipbook = this.flipbooks[index];
                // A true result means the flipbook is still running and its coordinates were
                // rewritten. A false result either parks a resettable track in EVENT, where it
                // stays active, or lets it fall through to completion.
                if (flipbook.advance(delta)) {
                    final float positionFrame = flipbook.frames() > 0 ? flipbook.position() : 0;
                    final float cropFrame = flipbook.frames() > 0 ? 1 : 0;
                    final int frames = Math.max(1, flipbook.frames());
                    // Position and crop carry small fixed offsets on top of the frame step.
                    final TextureCoordinate position = new TextureCoordinate(positionFrame, frames, 1.0F / 256);
                    final TextureCoordinate crop = new TextureCoordinate(cropFrame, frames, -1.0F / 128);
                    this.u = flipbook.vertical() ? new TextureCoordinate(0, 1, 0) : position;
                    this.v = flipbook.vertical() ? position : new TextureCoordinate(0, 1, 0);
                    if (flipbook.vertical()) {
                        this.height = crop;
                    } else {
                        this.width = crop;
                    }
                    return;
                } else if (definition.resettable) {
                    this.states[index] = State.EVENT;
                    return;
                }
            } else if (applicable) {
                this.times[index] += delta;
                this.sample(index, definition, this.times[index], false);
                // Timed tracks finish once delay plus duration has passed; the 0.01 s floor keeps
                // a zero-length track from finishing before it samples.
                if (this.times[index] < definition.track.delay + Math.max(0.01F, definition.track.duration)) {
                    return;
                }
            }
            float elapsed = this.times[index];
            this.active.remove(Integer.valueOf(index));
            // A successful destroy bumps the layout revision and emits the end event, but starts
            // no successor.
            if (!definition.destroy.isEmpty() && NativeUiAnimations.this.destroy.test(this.node, definition.destroy)) {
                NativeUiAnimations.this.layoutRevision++;
                if (!definition.end.isEmpty()) {
                    events.add(new Completion(this.node, index, definition.end));
                }
                return;
            }
            // Example: delay 0.5, duration 1 and 1.6 s elapsed start the successor with 0.1 s. A
            // successor with its own play event becomes active but stays in EVENT.
            if (definition.next >= 0) {
                this.times[definition.next] = 0;
                next.addLast(new Step(
                    definition.next,
                    Math.max(0, elapsed - definition.track.delay - definition.track.duration)
                ));
            } else if (!definition.end.isEmpty()) {
                events.add(new Completion(this.node, index, definition.end));
            }
        }

        /**
         * With reset set, every channel takes its first keyframe; otherwise it is interpolated by
         * the eased factor. Example: a uv track from (0,0) to (32,0) at factor 0.5 sets u to
         * offset 16 over a single frame.
         */
        void sample(int index, Definition definition, float elapsed, boolean reset) {
            if (definition.image && !this.node.type().equals("image")) {
                return;
            }
            if (definition.aseprite && reset) {
                this.u = this.v = new TextureCoordinate(0, 1, 0);
            }
            if (definition.flipbook && reset) {
                this.flipbooks[index].reset();
                this.u = this.v = new TextureCoordinate(0, 1, 0);
            }
            if (definition.uvFrom != null) {
                final float factor = reset ? 0 : definition.track.factor(elapsed);
                this.u = new TextureCoordinate(0, 1, definition.uvFrom.x + (definition.uvTo.x - definition.uvFrom.x) * factor);
                this.v = new TextureCoordinate(0, 1, definition.uvFrom.y + (definition.uvTo.y - definition.uvFrom.y) * factor);
            }
            if (definition.alpha) {
                float alpha = (reset ? definition.track.from : definition.track.value(elapsed)) * definition.alphaScale;
                // Counts a change only when the alpha actually differs, so a finished or idle fade
                // does not keep invalidating opacity.
                if (this.current != alpha) {
                    this.current = alpha;
                    NativeUiAnimations.this.opacityRevision++;
                }
            }
            if (definition.colorFrom != null && this.node.type().equals("image")) {
                this.color = reset ? definition.colorFrom : definition.colorFrom.interpolate(
                    definition.colorTo,
                    definition.track.factor(elapsed)
                );
            }
            if (definition.from == null) {
                return;
            }
            final Vector value = reset ? definition.from : definition.from.interpolate(
                definition.to,
                definition.track.factor(elapsed)
            );
            // Every track that is not a size track reaches this point only as an offset track,
            // because from is set only for those two types.
            final Vector previous = definition.type.equals("size") ? this.size : this.offset;
            // Records compare by value, so sampling an unchanged vector does not bump the layout
            // revision.
            if (!value.equals(previous)) {
                if (definition.type.equals("size")) {
                    this.size = value;
                } else {
                    this.offset = value;
                }
                NativeUiAnimations.this.layoutRevision++;
            }
        }

        /**
         * Both values are clamped to [0, 1]; potential can exceed 1 before clamping when a scaled
         * track has a large endpoint.
         */
        NativeUiPresentation.Opacity opacity() {
            return new NativeUiPresentation.Opacity(
                Math.clamp(this.current, 0, 1),
                Math.clamp(this.potential, 0, 1)
            );
        }
    }

    /**
     * PLAYING advances. EVENT waits for a play event and also holds parked resettable flipbooks.
     * RENDER waits for rendered().
     */
    private enum State {
        PLAYING,
        EVENT,
        RENDER
    }

    /**
     * A successor track index and the seconds left over from its predecessor in the same frame.
     */
    private record Step(int index, float delta) {}

    /**
     * One parsed track. Fields that do not apply to its anim_type keep null, zero or default
     * values.
     */
    private static final class Definition {
        final Track track;
        final String type;
        final Vector from;
        final Vector to;
        final NativeUiColor colorFrom;
        final NativeUiColor colorTo;
        final boolean alpha;
        final boolean image;
        final boolean flipbook;
        final boolean aseprite;
        final boolean looping;
        final boolean reversible;
        final boolean vertical;
        final boolean resettable;
        final float fps;
        final float alphaScale;
        final int frames;
        final Uv uvFrom;
        final Uv uvTo;
        final boolean waitForRender;
        final int next;
        final String play;
        final String reset;
        final String end;
        final String destroy;

        Definition(JsonObject value, float startingAlpha) {
            this.type = NativeUiScene.string(value, "anim_type", "");
            this.alpha = this.type.equals("alpha");
            // Scaling applies only to alpha tracks that set scale_from_starting_alpha; every other
            // track uses 1.
            this.alphaScale = this.alpha && flag(value, "scale_from_starting_alpha", false)
                ? startingAlpha : 1;
            this.flipbook = this.type.equals("flip_book");
            this.aseprite = this.type.equals("aseprite_flip_book");
            // Tracks that only have meaning on image nodes; on other node types sample ignores
            // them and update finishes them at once.
            this.image = this.aseprite || this.flipbook || this.type.equals("uv") || this.type.equals("color");
            this.uvFrom = this.type.equals("uv") ? Uv.parse(value.get("from")) : null;
            this.uvTo = this.type.equals("uv") ? Uv.parse(value.get("to")) : null;
            this.fps = this.flipbook ? number(value, "fps", 0) : 0;
            this.frames = this.flipbook ? integer(value, "frame_count", 1) : 0;
            this.looping = flag(value, "looping", true);
            this.resettable = flag(value, "resettable", true);
            this.reversible = flag(value, "reversible", false);
            // An orientation of "none" is treated the same as "vertical".
            this.vertical = List.of("vertical", "none").contains(NativeUiScene.string(value, "orientation", "horizontal"));
            this.colorFrom = this.type.equals("color") ? NativeUiColor.parse(value.get("from")) : null;
            this.colorTo = this.type.equals("color") ? NativeUiColor.parse(value.get("to")) : null;
            boolean vector = this.type.equals("size") || this.type.equals("offset");
            this.from = vector ? Vector.parse(value.get("from")) : null;
            this.to = vector ? Vector.parse(value.get("to")) : null;
            // Non-alpha tracks get a fixed 1 to 1 range, so only their eased factor matters. delay
            // falls back to start_delay, then to 0.
            this.track = new Track(
                this.alpha ? number(value, "from", 1) : 1,
                this.alpha ? number(value, "to", 1) : 1,
                number(value, "duration", 0),
                number(value, "delay", number(value, "start_delay", 0)),
                NativeUiScene.string(value, "easing", "linear")
            );
            this.next = value.has("next_index") ? value.get("next_index").getAsInt() : -1;
            this.play = NativeUiScene.string(value, "play_event", "");
            this.reset = NativeUiScene.string(value, "reset_event", "");
            this.end = NativeUiScene.string(value, "end_event", "");
            this.destroy = NativeUiScene.string(value, "destroy_at_end", "");
            // A missing or JSON-null value means the track does not wait for rendering.
            this.waitForRender = value.has("wait_until_rendered_to_play")
                && !value.get("wait_until_rendered_to_play").isJsonNull()
                && value.get("wait_until_rendered_to_play").getAsBoolean();
        }
    }

    /**
     * A missing or JSON-null key yields the fallback.
     */
    private static boolean flag(JsonObject value, String key, boolean fallback) {
        return value.has(key) && !value.get(key).isJsonNull()
            ? value.get(key).getAsBoolean() : fallback;
    }

    /**
     * Rejects non-integral or out-of-range numbers: 3.0 gives 3, while 2.5 throws.
     */
    private static int integer(JsonObject value, String key, int fallback) {
        final float number = number(value, key, fallback);
        if (number < Integer.MIN_VALUE || number > Integer.MAX_VALUE || number != Math.rint(number)) {
            throw new IllegalArgumentException("Invalid native UI animation integer");
        }
        return (int) number;
    }

    /**
     * resolve computes extent / frames * frame + offset. Example: frame 1 of 4 with offset -1/128
     * on a 64-pixel extent gives 16 - 0.0078 ≈ 15.992.
     */
    private record TextureCoordinate(float frame, int frames, float offset) {
        float resolve(int extent) {
            return (float) extent / this.frames * this.frame + this.offset;
        }
    }

    private record Uv(float x, float y) {
        /**
         * A missing or null endpoint is the origin; anything other than two finite numbers throws.
         */
        static Uv parse(JsonElement value) {
            if (value == null || value.isJsonNull()) {
                return new Uv(0, 0);
            } else if (value.isJsonArray() && value.getAsJsonArray().size() == 2) {
                float x = value.getAsJsonArray().get(0).getAsFloat();
                float y = value.getAsJsonArray().get(1).getAsFloat();
                if (!Float.isFinite(x) || !Float.isFinite(y)) {
                    throw new IllegalArgumentException("Non-finite UI texture coordinate");
                }
                return new Uv(x, y);
            } else {
                throw new IllegalArgumentException("Invalid UI texture animation endpoint");
            }
        }
    }

    /**
     * A missing or null key yields the fallback; NaN and infinities throw, so later arithmetic
     * stays finite.
     */
    private static float number(JsonObject value, String key, float fallback) {
        if (!value.has(key) || value.get(key).isJsonNull()) {
            return fallback;
        }
        float number = value.get(key).getAsFloat();
        if (!Float.isFinite(number)) {
            throw new IllegalArgumentException("Non-finite native UI animation");
        }
        return number;
    }

    public record Track(float from, float to, float duration, float delay, String easing) {
        /**
         * A linear blend of from and to by the eased factor. Example: from 0 to 1 at factor 0.25
         * gives 0.25.
         */
        public float value(double elapsed) {
            return this.from + (this.to - this.from) * this.factor(elapsed);
        }

        float factor(double elapsed) {
            // Example: delay 0.5, duration 2 and elapsed 1.5 give progress 0.5 before easing. A
            // zero duration is floored to 0.01 s, so such a track jumps to its end within 10 ms of
            // its delay.
            float progress = (float) Math.clamp(
                (elapsed - this.delay) / Math.max(0.01F, this.duration),
                0,
                1
            );
            return CameraEase.fromName(this.easing).factor(progress);
        }
    }

    private record Vector(NativeUiDimension x, NativeUiDimension y) {
        /**
         * A missing or null endpoint becomes two empty dimensions; an array whose length is not
         * two throws.
         */
        static Vector parse(JsonElement value) {
            if (value == null || value.isJsonNull()) {
                return new Vector(new NativeUiDimension(List.of()), new NativeUiDimension(List.of()));
            } else if (value.isJsonArray() && value.getAsJsonArray().size() == 2) {
                return new Vector(
                    NativeUiDimension.parse(value.getAsJsonArray().get(0)),
                    NativeUiDimension.parse(value.getAsJsonArray().get(1))
                );
            } else {
                throw new IllegalArgumentException("Invalid UI vector animation endpoint");
            }
        }

        Vector interpolate(Vector to, float factor) {
            return new Vector(this.x.interpolate(to.x, factor), this.y.interpolate(to.y, factor));
        }
    }
}
