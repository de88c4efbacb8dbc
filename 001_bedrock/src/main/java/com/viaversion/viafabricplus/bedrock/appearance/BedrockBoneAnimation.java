/*
 * Parses one Bedrock animation definition from JSON into per-bone position, rotation and scale
 * channels, plus sound, particle and Molang script events keyed by time, and then samples it. read
 * builds the immutable structure once. time maps elapsed seconds onto the animation's timeline by
 * its loop mode. pose evaluates every bone's channels on a Molang state whose anim_time was just
 * set, and events fires everything whose key lies in a half-open time window. Playback runs one
 * pass: each sample sets the Molang queries, fires the events between the previous and the current
 * time, remembers that time and returns the pose, and it stops for good once the animation ends or
 * fails to evaluate.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * One Bedrock animation: keyframed bone channels whose values are Molang, plus sound, particle and
 * script events on its timeline.
 */
public final class BedrockBoneAnimation {
    /**
     * ZERO and ONE are what an unanimated channel yields: position and rotation get no offset, and
     * scale keeps the size unchanged.
     */
    private static final Vector ZERO = new Vector(0.0F, 0.0F, 0.0F);
    private static final Vector ONE = new Vector(1.0F, 1.0F, 1.0F);
    private final Loop loop;
    private final float length;
    private final BedrockMolang.Program animTimeUpdate;
    private final BedrockMolang.Program blendWeight;
    private final Map<String, Bone> bones;
    private final NavigableMap<Float, List<BedrockAnimationSound>> sounds;
    private final NavigableMap<Float, List<BedrockAnimationParticle.Cue>> particles;
    /**
     * Each map is keyed by seconds from the start and kept sorted, so events can take a time
     * window with subMap.
     */
    private final NavigableMap<Float, BedrockMolang.Program> timeline;

    private BedrockBoneAnimation(final Loop loop, final float length, final BedrockMolang.Program animTimeUpdate, final BedrockMolang.Program blendWeight,
                                 final Map<String, Bone> bones, final NavigableMap<Float, List<BedrockAnimationSound>> sounds,
                                 final NavigableMap<Float, List<BedrockAnimationParticle.Cue>> particles, final NavigableMap<Float, BedrockMolang.Program> timeline) {
        this.loop = loop;
        this.length = length;
        this.animTimeUpdate = animTimeUpdate;
        this.blendWeight = blendWeight;
        this.bones = bones;
        this.sounds = sounds;
        this.particles = particles;
        this.timeline = timeline;
    }

    /**
     * Any RuntimeException from an unexpected JSON shape or an unparsable time key is rethrown as
     * an IOException, so callers handle one checked failure.
     */
    static BedrockBoneAnimation read(final JsonObject definition) throws IOException {
        try {
            final JsonElement loopValue = definition.get("loop");
            // A missing loop plays once, and the string "hold_on_last_frame" holds at the end; any
            // other value is read as a boolean, where true loops and false plays once.
            final Loop loop = loopValue == null ? Loop.ONCE
                    : loopValue.isJsonPrimitive() && loopValue.getAsJsonPrimitive().isString() && loopValue.getAsString().equals("hold_on_last_frame") ? Loop.HOLD
                    : loopValue.getAsBoolean() ? Loop.LOOP : Loop.ONCE;
            final Map<String, Bone> bones = new LinkedHashMap<>();
            float last = 0.0F;
            if (definition.has("bones")) {
                for (final Map.Entry<String, JsonElement> entry : definition.getAsJsonObject("bones").entrySet()) {
                    final JsonObject bone = entry.getValue().getAsJsonObject();
                    // Rotation is entity-relative only when relative_to.rotation is exactly
                    // "entity"; any other value, or no relative_to at all, leaves it false.
                    final boolean relative = bone.has("relative_to") && bone.getAsJsonObject("relative_to").has("rotation")
                            && bone.getAsJsonObject("relative_to").get("rotation").getAsString().equals("entity");
                    // Missing scale components fall back to 1, while missing position and rotation
                    // components fall back to 0, in line with ONE and ZERO for absent channels.
                    final Bone read = new Bone(channel(bone.get("position"), 0.0F), channel(bone.get("rotation"), 0.0F), channel(bone.get("scale"), 1.0F), relative);
                    // Bone names are lowercased so lookups ignore case; names that differ only in
                    // case collapse into one, and the later bone replaces the earlier.
                    bones.put(entry.getKey().toLowerCase(Locale.ROOT), read);
                    // last tracks the latest keyframe time over every channel; constant channels
                    // have no keyframes and never extend it.
                    for (final Channel channel : List.of(read.position, read.rotation, read.scale)) {
                        if (!channel.keyframes.isEmpty()) last = Math.max(last, channel.keyframes.lastKey());
                    }
                }
            }
            // Sounds and particles without a locator get an empty string; a particle binds to the
            // actor unless bind_to_actor is present and false.
            final NavigableMap<Float, List<BedrockAnimationSound>> sounds = events(definition.get("sound_effects"), effect -> new BedrockAnimationSound(
                    effect.get("effect").getAsString(), effect.has("locator") ? effect.get("locator").getAsString() : ""));
            final NavigableMap<Float, List<BedrockAnimationParticle.Cue>> particles = events(definition.get("particle_effects"), effect -> new BedrockAnimationParticle.Cue(
                    effect.get("effect").getAsString(),
                    effect.has("locator") ? effect.get("locator").getAsString() : "",
                    !effect.has("bind_to_actor") || effect.get("bind_to_actor").getAsBoolean(),
                    effect.has("pre_effect_script") ? effect.get("pre_effect_script").getAsString() : ""));
            final NavigableMap<Float, BedrockMolang.Program> timeline = new TreeMap<>();
            if (definition.has("timeline")) {
                for (final Map.Entry<String, JsonElement> entry : definition.getAsJsonObject("timeline").entrySet()) {
                    final List<String> lines = new ArrayList<>();
                    // A timeline entry may be one script line or an array of lines, and the lines
                    // are compiled into a single program for that time.
                    if (entry.getValue().isJsonArray()) entry.getValue().getAsJsonArray().forEach(line -> lines.add(line.getAsString()));
                    else lines.add(entry.getValue().getAsString());
                    // Unlike sounds and particles, two timeline keys that parse to the same float
                    // do not accumulate; the later put replaces the earlier program.
                    timeline.put(Float.parseFloat(entry.getKey()), BedrockMolang.Program.script(lines));
                }
            }
            // Events extend last too, so keyframes ending at 1.5 with a sound at 2.0 give a
            // default length of 2.0.
            for (final NavigableMap<Float, ?> events : List.of(sounds, particles, timeline)) {
                if (!events.isEmpty()) last = Math.max(last, events.lastKey());
            }
            // Without an explicit length the animation lasts until its last keyframe or event.
            final float length = definition.has("animation_length") ? definition.get("animation_length").getAsFloat() : last;
            // anim_time_update and blend_weight stay null when absent, so callers of
            // animTimeUpdate and blendWeight must handle null.
            return new BedrockBoneAnimation(
                    loop,
                    length,
                    definition.has("anim_time_update") ? BedrockMolang.Program.parse(definition.get("anim_time_update").getAsJsonPrimitive(), 0.0F) : null,
                    definition.has("blend_weight") ? BedrockMolang.Program.parse(definition.get("blend_weight").getAsJsonPrimitive(), 1.0F) : null,
                    Map.copyOf(bones), sounds, particles, timeline
            );
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid Bedrock animation", invalid);
        }
    }

    @FunctionalInterface
    private interface EventReader<T> {
        T read(JsonObject effect);
    }

    /**
     * Groups event objects by their parsed time key, where a key holds one object or an array of
     * them. Keys that parse to the same float, such as "0.5" and "0.50", append to one list
     * instead of replacing it. A null element yields an empty map.
     */
    private static <T> NavigableMap<Float, List<T>> events(final JsonElement element, final EventReader<T> reader) {
        final NavigableMap<Float, List<T>> events = new TreeMap<>();
        if (element == null) return events;
        for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
            final List<T> list = events.computeIfAbsent(Float.parseFloat(entry.getKey()), ignored -> new ArrayList<>());
            if (entry.getValue().isJsonArray()) entry.getValue().getAsJsonArray().forEach(effect -> list.add(reader.read(effect.getAsJsonObject())));
            else list.add(reader.read(entry.getValue().getAsJsonObject()));
        }
        return events;
    }

    /**
     * A channel is keyframed only when it is a JSON object with neither pre nor post, whose keys
     * are times. An array, a single value or a pre/post object becomes a constant that holds at
     * every time. An absent channel has no keyframes and no constant, so sample returns its
     * fallback.
     */
    private static Channel channel(final JsonElement element, final float fallback) throws IOException {
        final NavigableMap<Float, Keyframe> keyframes = new TreeMap<>();
        if (element == null) return new Channel(keyframes, null);
        if (element.isJsonObject() && !element.getAsJsonObject().has("pre") && !element.getAsJsonObject().has("post")) {
            for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                keyframes.put(Float.parseFloat(entry.getKey()), keyframe(entry.getValue(), fallback));
            }
            return new Channel(keyframes, null);
        }
        return new Channel(keyframes, keyframe(element, fallback));
    }

    /**
     * pre is the value arriving at the keyframe and post the value leaving it. post takes "post"
     * or else "pre", and pre takes "pre" or else post, so a keyframe with one side uses it both
     * ways. Only lerp_mode "catmullrom" marks a keyframe smooth, and plain values are never
     * smooth.
     */
    private static Keyframe keyframe(final JsonElement element, final float fallback) throws IOException {
        if (element.isJsonObject()) {
            final JsonObject object = element.getAsJsonObject();
            final Values post = values(object.has("post") ? object.get("post") : object.get("pre"), fallback);
            final Values pre = object.has("pre") ? values(object.get("pre"), fallback) : post;
            return new Keyframe(pre, post, object.has("lerp_mode") && object.get("lerp_mode").getAsString().equals("catmullrom"));
        }
        final Values values = values(element, fallback);
        return new Keyframe(values, values, false);
    }

    /**
     * A vector of three Molang programs; a single value stands for all three.
     */
    private static Values values(final JsonElement element, final float fallback) throws IOException {
        // Missing axes use the fallback: for scale [2] becomes (2, 1, 1), and for rotation [15]
        // becomes (15, 0, 0). Elements beyond the third are ignored.
        if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            final BedrockMolang.Program[] programs = new BedrockMolang.Program[3];
            for (int axis = 0; axis < 3; axis++) {
                programs[axis] = BedrockMolang.Program.parse(array.size() > axis ? array.get(axis).getAsJsonPrimitive() : new JsonPrimitive(fallback), fallback);
            }
            return new Values(programs[0], programs[1], programs[2]);
        }
        final BedrockMolang.Program program = BedrockMolang.Program.parse(element.getAsJsonPrimitive(), fallback);
        return new Values(program, program, program);
    }

    /**
     * @return the length in seconds
     */
    public float length() {
        return this.length;
    }

    /**
     * Both LOOP and HOLD report true; only ONCE ever ends, as time shows.
     */
    boolean loops() {
        return this.loop != Loop.ONCE;
    }

    BedrockMolang.Program animTimeUpdate() {
        return this.animTimeUpdate;
    }

    BedrockMolang.Program blendWeight() {
        return this.blendWeight;
    }

    /**
     * Maps elapsed animation time to the time sampled: looping wraps, holding stops at the end.
     *
     * @return the time to sample, or NaN once a one-shot animation is over
     */
    float time(final float elapsed) {
        return switch (this.loop) {
            // Example: a length of 2 and an elapsed time of 5.5 give 1.5. A zero length would make
            // the remainder NaN, so it samples at 0 instead.
            case LOOP -> this.length > 0.0F ? elapsed % this.length : 0.0F;
            case HOLD -> Math.min(elapsed, this.length);
            // Elapsed time equal to the length still samples the last frame; only a strictly later
            // time ends the animation.
            case ONCE -> elapsed > this.length ? Float.NaN : elapsed;
        };
    }

    /**
     * Evaluates every bone at the given time; anim_time reads that time.
     */
    Map<String, Transform> pose(final BedrockMolang molang, final float time) throws IOException {
        // anim_time is set before any channel is sampled, so keyframe expressions that read it see
        // this time.
        molang.animTime(time);
        final Map<String, Transform> pose = new LinkedHashMap<>();
        for (final Map.Entry<String, Bone> bone : this.bones.entrySet()) {
            // Every bone read from the definition gets an entry, and an unanimated channel
            // contributes ZERO or ONE.
            pose.put(bone.getKey(), new Transform(
                    bone.getValue().position.sample(molang, time, ZERO),
                    bone.getValue().rotation.sample(molang, time, ZERO),
                    bone.getValue().scale.sample(molang, time, ONE),
                    bone.getValue().entityRelative
            ));
        }
        return pose;
    }

    /**
     * Fires the events after from and up to to; a wrap (to before from) fires the rest of the
     * loop first. Timeline scripts run on the given Molang state.
     */
    void events(final float from, final float to, final BedrockMolang molang, final Consumer<BedrockAnimationSound> sounds,
                final Consumer<BedrockAnimationParticle.Cue> particles) throws IOException {
        // A NaN target means a one-shot animation has ended, so nothing fires.
        if (Float.isNaN(to)) return;
        // Wrap example: with length 2, from 1.8 and to 0.3, the first call fires (1.8, 2] and the
        // second (-1, 0.3], so an event at 0 fires again at the start of each loop.
        if (!Float.isNaN(from) && to < from) {
            this.events(from, this.length, molang, sounds, particles);
            this.events(-1.0F, to, molang, sounds, particles);
            return;
        }
        // A NaN from marks the first sample. The lower bound is exclusive, so starting at -1
        // includes events keyed at time 0, which a start of 0 would skip.
        final float start = Float.isNaN(from) ? -1.0F : from;
        // Scripts run in ascending time order, and all of them run before any sound or particle is
        // handed out.
        for (final BedrockMolang.Program script : this.timeline.subMap(start, false, to, true).values()) molang.value(script);
        // A null consumer skips that kind of event, but the timeline scripts still run.
        if (sounds != null) this.sounds.subMap(start, false, to, true).values().forEach(list -> list.forEach(sounds));
        if (particles != null) this.particles.subMap(start, false, to, true).values().forEach(list -> list.forEach(particles));
    }

    public Playback playback() {
        // A fresh Molang state and a NaN previous time make the first sample count as a start,
        // with a zero delta and events at time 0 fired.
        return new Playback(new BedrockMolang(), Float.NaN, false);
    }

    /**
     * Plays the animation on its own, with time counted from its start.
     */
    public final class Playback {
        private final BedrockMolang molang;
        /**
         * previous holds the last sampled animation time after looping, and is NaN before the
         * first sample; stopped is never cleared once set.
         */
        private float previous;
        private boolean stopped;

        private Playback(final BedrockMolang molang, final float previous, final boolean stopped) {
            this.molang = molang;
            this.previous = previous;
            this.stopped = stopped;
        }

        public Map<String, Transform> sample(final float seconds, final Map<String, ?> queries) {
            // This overload neither fires events nor runs timeline scripts.
            return this.sample(seconds, queries, false, null, null);
        }

        /**
         * @return the pose at the given seconds, empty once the animation has stopped
         */
        public Map<String, Transform> sample(final float seconds, final Map<String, ?> queries, final boolean events,
                                             final Consumer<BedrockAnimationSound> sounds, final Consumer<BedrockAnimationParticle.Cue> particles) {
            if (this.stopped) return Map.of();
            // seconds is the time since the start, and time is where that falls inside the
            // animation after looping or holding.
            final float time = BedrockBoneAnimation.this.time(seconds);
            if (Float.isNaN(time)) {
                this.stopped = true;
                return Map.of();
            }
            try {
                // The queries go in as a new HashMap. The delta is time minus previous, clamped at
                // 0, so a loop wrap such as 1.9 to 0.1 gives 0 instead of a negative step; the
                // first sample also gives 0.
                this.molang.queries(new HashMap<>(queries), seconds, time, Float.isNaN(this.previous) ? 0.0F : Math.max(0.0F, time - this.previous));
                // Events run before previous is updated, because the window they fire is
                // (previous, time].
                if (events) BedrockBoneAnimation.this.events(this.previous, time, this.molang, sounds, particles);
                this.previous = time;
                return BedrockBoneAnimation.this.pose(this.molang, time);
            } catch (final IOException invalid) {
                // An animation that cannot be evaluated ends instead of failing every frame.
                this.stopped = true;
                return Map.of();
            }
        }

        public boolean stopped() {
            return this.stopped;
        }

        /**
         * A copy that goes on from the same point without touching this playback.
         */
        public Playback fork() {
            // The fork keeps the position and the stopped flag but gets a new Molang state of its
            // own, so values that scripts set on this playback do not carry over.
            return new Playback(new BedrockMolang(), this.previous, this.stopped);
        }
    }

    private enum Loop {
        ONCE,
        LOOP,
        HOLD
    }

    /**
     * entityRelative comes from relative_to.rotation being "entity" and is copied into each
     * Transform.
     */
    private record Bone(Channel position, Channel rotation, Channel scale, boolean entityRelative) {
    }

    private record Keyframe(Values pre, Values post, boolean smooth) {
    }

    private record Values(BedrockMolang.Program x, BedrockMolang.Program y, BedrockMolang.Program z) {
        Vector evaluate(final BedrockMolang molang) throws IOException {
            // Each axis is evaluated separately on the same Molang state, in the order x, y, z.
            return new Vector(molang.value(this.x).getAsNumber(), molang.value(this.y).getAsNumber(), molang.value(this.z).getAsNumber());
        }
    }

    /**
     * A channel is either one constant value or keyframes; between keyframes values are
     * interpolated linearly, or as a Catmull-Rom spline when either end asks for it.
     */
    private record Channel(NavigableMap<Float, Keyframe> keyframes, Keyframe constant) {
        Vector sample(final BedrockMolang molang, final float time, final Vector fallback) throws IOException {
            // A constant channel returns its post values whatever the time.
            if (this.constant != null) return this.constant.post.evaluate(molang);
            if (this.keyframes.isEmpty()) return fallback;
            final Map.Entry<Float, Keyframe> before = this.keyframes.floorEntry(time);
            final Map.Entry<Float, Keyframe> after = this.keyframes.higherEntry(time);
            // Before the first keyframe the channel holds that keyframe's pre value; after the
            // last it holds the last keyframe's post value.
            if (before == null) return after.getValue().pre.evaluate(molang);
            if (after == null) return before.getValue().post.evaluate(molang);
            // amount is the fraction of the way between the two keys: keys at 1.0 and 2.0 with
            // time 1.25 give 0.25. The after key is strictly higher than the before key, so the
            // divisor is never zero.
            final float amount = (time - before.getKey()) / (after.getKey() - before.getKey());
            final Vector start = before.getValue().post.evaluate(molang);
            final Vector end = after.getValue().pre.evaluate(molang);
            // Interpolation runs from before's post to after's pre, so a keyframe with different
            // pre and post values makes a jump there.
            if (!before.getValue().smooth && !after.getValue().smooth) return start.lerp(end, amount);
            // Catmull-Rom also needs the keyframes on either side of the segment; at an end of the
            // channel, the segment's own endpoint stands in for the missing neighbour.
            final Map.Entry<Float, Keyframe> first = this.keyframes.lowerEntry(before.getKey());
            final Map.Entry<Float, Keyframe> last = this.keyframes.higherEntry(after.getKey());
            final Vector previous = first == null ? start : first.getValue().post.evaluate(molang);
            final Vector next = last == null ? end : last.getValue().pre.evaluate(molang);
            return new Vector(
                    catmullRom(previous.x, start.x, end.x, next.x, amount),
                    catmullRom(previous.y, start.y, end.y, next.y, amount),
                    catmullRom(previous.z, start.z, end.z, next.z, amount)
            );
        }

        /**
         * Uniform Catmull-Rom on one axis returns p1 at t = 0 and p2 at t = 1, while p0 and p3
         * shape the tangents.
         */
        private static float catmullRom(final float p0, final float p1, final float p2, final float p3, final float t) {
            return 0.5F * (2 * p1 + (p2 - p0) * t + (2 * p0 - 5 * p1 + 4 * p2 - p3) * t * t + (3 * p1 - p0 - 3 * p2 + p3) * t * t * t);
        }
    }

    /**
     * A bone's animated offset from its rest pose: position in pixels, rotation in degrees and a
     * scale factor, each per axis.
     */
    public record Transform(Vector position, Vector rotation, Vector scale, boolean entityRelativeRotation) {
        /**
         * IDENTITY applies no offset and no rotation, keeps unit scale and is not entity-relative.
         */
        public static final Transform IDENTITY = new Transform(ZERO, ZERO, ONE, false);
    }

    public record Vector(float x, float y, float z) {
        /**
         * An amount of 0 returns this vector and 1 returns end; values outside 0 to 1 extrapolate.
         */
        Vector lerp(final Vector end, final float amount) {
            return new Vector(this.x + (end.x - this.x) * amount, this.y + (end.y - this.y) * amount, this.z + (end.z - this.z) * amount);
        }
    }
}
