/*
 * Runs Bedrock-style animation for actors on the client. An actor description, or a server
 * attachable, is read against a Source of animation and controller definitions, giving a shared
 * BedrockActorAnimation; each actor instance then gets its own Playback. Each frame,
 * Playback.sample loads queries, variables and context into a Molang environment, runs initialize
 * once and pre_animation every frame, and plays the server's commands. It then walks the animate
 * list through controllers down to clips, summing weighted bone transforms in a Pose. Sources are
 * cached per pack storage, and a Playback can be forked to continue on its own.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.NativeAnimationControllers;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.model.ActorAnimationCommand;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.data.bedrock.controller.BedrockRenderController;

/**
 * The animation runtime of one actor description: its scripts, animations and animation
 * controllers, the server's animation commands, and the part visibility of its render controllers.
 */
public final class BedrockActorAnimation {
    /**
     * The neutral scale, reported until a frame has run the scale scripts.
     */
    private static final BedrockBoneAnimation.Vector ONE = new BedrockBoneAnimation.Vector(1.0F, 1.0F, 1.0F);
    /**
     * Sources keyed by pack storage. WeakHashMap is not thread-safe, so every access synchronizes
     * on the map itself.
     */
    private static final Map<ResourcePackStorage, Source> PREPARED = new WeakHashMap<>();
    private final Source source;
    /**
     * Maps the lower-cased short names from the description, such as "walk", to the parsed node
     * each one names. A name whose identifier resolves to nothing is left out.
     */
    private final Map<String, Node> nodes;
    private final List<Animate> animate;
    private final BedrockMolang.Program initialize;
    private final BedrockMolang.Program preAnimation;
    /**
     * The scale programs for x, y and z, in that order; a null entry means 1.0.
     */
    private final BedrockMolang.Program[] scale;
    /**
     * Maps a sound short name to its sound definition; particles below map a short name to a
     * particle identifier.
     */
    private final Map<String, String> sounds;
    private final Map<String, String> particles;
    /**
     * Null for server attachables; cues then fall back to BedrockServerResources.library().
     */
    private final BedrockResourceLibrary library;
    /**
     * The same description parsed by the converter library; its render controllers decide part
     * visibility.
     */
    private final BedrockEntityData entity;

    private BedrockActorAnimation(final JsonObject description, final Map<String, String> overrides, final Source source,
                                  final BedrockResourceLibrary library) throws IOException {
        try {
            this.source = source;
            this.library = library;
            // putAll lets an override replace a description entry with the same key while the
            // insertion order is kept.
            final Map<String, String> names = new LinkedHashMap<>(strings(description.getAsJsonObject("animations")));
            names.putAll(overrides);
            this.nodes = new HashMap<>();
            for (final Map.Entry<String, String> name : names.entrySet()) {
                final Node node = source.node(name.getValue());
                // Keys are lower-cased because Animate names and command lookups are lower-cased
                // too.
                if (node != null) this.nodes.put(name.getKey().toLowerCase(Locale.ROOT), node);
            }
            // A description without scripts behaves as if every script were absent.
            final JsonObject scripts = description.has("scripts") ? description.getAsJsonObject("scripts") : new JsonObject();
            this.animate = animate(scripts.get("animate"));
            this.initialize = script(scripts.get("initialize"));
            this.preAnimation = script(scripts.get("pre_animation"));
            // An axis without its own script falls back to the shared "scale" script; for example,
            // only scale = 2 gives 2 on every axis.
            this.scale = new BedrockMolang.Program[]{scale(scripts, "scalex"), scale(scripts, "scaley"), scale(scripts, "scalez")};
            this.sounds = strings(description.getAsJsonObject("sound_effects"), "effect");
            this.particles = strings(description.getAsJsonObject("particle_effects"), null);
            // The description is parsed again through ViaVersion's relocated Gson, because that is
            // the JsonObject type passed to BedrockEntityData.fromJson.
            this.entity = BedrockEntityData.fromJson(com.viaversion.viaversion.libs.gson.JsonParser.parseString(description.toString()).getAsJsonObject());
        } catch (final RuntimeException invalid) {
            // Wrong JSON shapes, such as a string where an object is expected, come out of Gson as
            // RuntimeExceptions. They are rethrown as IOException so callers handle a single
            // failure type.
            throw new IOException("Invalid actor animation description", invalid);
        }
    }

    /**
     * Reads an actor description against the animations of a resource library; overrides replace
     * the description's animation names (a classic skin's custom animations).
     */
    static BedrockActorAnimation read(final JsonObject description, final Map<String, String> overrides, final BedrockResourceLibrary library) throws IOException {
        // Each call builds a new Source, so nothing parsed is shared between descriptions read
        // this way.
        return new BedrockActorAnimation(description, overrides, Source.of(library), library);
    }

    /**
     * Parses the animations of a prepared equipment storage ahead of the first attachable.
     */
    public static void prepareEquipment(final ResourcePackStorage prepared) throws IOException {
        // Parsing happens outside the lock and only the map update is synchronized; a later call
        // for the same storage replaces the entry.
        final Source source = Source.of(prepared);
        synchronized (PREPARED) {
            PREPARED.put(prepared, source);
        }
    }

    /**
     * Uses the cached Source for the storage, or builds and caches one, then reads the
     * attachable's description with no overrides and no library. When two callers miss at the same
     * time, each builds a Source and the later put replaces the earlier one.
     */
    public static BedrockActorAnimation serverAttachable(final ResourcePackStorage packs, final String identifier) throws IOException {
        Source source;
        synchronized (PREPARED) {
            source = PREPARED.get(packs);
        }
        if (source == null) {
            source = Source.of(packs);
            synchronized (PREPARED) {
                PREPARED.put(packs, source);
            }
        }
        final var attachable = packs.getAttachables().attachables().get(identifier);
        // An identifier missing from the storage's attachables is reported as an IOException, the
        // same way as an invalid description.
        if (attachable == null) throw new IOException("Unknown attachable " + identifier);
        // The attachable's description is turned into plain Gson through its string form, because
        // the constructor reads that type.
        return new BedrockActorAnimation(JsonParser.parseString(attachable.description().toString()).getAsJsonObject(), Map.of(), source, null);
    }

    /**
     * Each call starts from fresh state: a new Molang environment, no clips, no controller states
     * and no commands.
     */
    public Playback playback() {
        return new Playback();
    }

    /**
     * The actor's own name for a controller identifier, or the identifier itself when the actor
     * does not use that controller.
     */
    private String shortName(final String identifier) throws IOException {
        final Node node = this.source.node(identifier);
        // Nodes are compared by identity, which works because Source caches each parsed node and
        // node() hands back the same object. For example, an entry "move" naming
        // controller.animation.x.move makes that identifier map back to "move".
        for (final Map.Entry<String, Node> entry : this.nodes.entrySet()) {
            if (node != null && entry.getValue() == node) return entry.getKey();
        }
        // Lower-cased to match the keys commands() uses for running commands and clips.
        return identifier.toLowerCase(Locale.ROOT);
    }

    private static Map<String, String> strings(final JsonObject object) {
        return strings(object, null);
    }

    /**
     * String values of an object; an object value gives its named member instead.
     */
    private static Map<String, String> strings(final JsonObject object, final String member) {
        // Keys are lower-cased, so of two keys that differ only in case, the later one wins.
        // Arrays, nulls and objects that lack the member are skipped.
        final Map<String, String> values = new LinkedHashMap<>();
        if (object == null) return values;
        for (final Map.Entry<String, JsonElement> entry : object.entrySet()) {
            final JsonElement value = entry.getValue();
            if (value.isJsonPrimitive()) values.put(entry.getKey().toLowerCase(Locale.ROOT), value.getAsString());
            else if (member != null && value.isJsonObject() && value.getAsJsonObject().has(member)) {
                values.put(entry.getKey().toLowerCase(Locale.ROOT), value.getAsJsonObject().get(member).getAsString());
            }
        }
        return values;
    }

    private static List<Animate> animate(final JsonElement element) throws IOException {
        final List<Animate> entries = new ArrayList<>();
        if (element == null) return entries;
        // A single entry is treated as a one-element list. A string plays without a condition; an
        // object such as {"walk": "query.is_moving"} gives one conditional Animate for each of its
        // keys.
        for (final JsonElement entry : element.isJsonArray() ? element.getAsJsonArray().asList() : List.of(element)) {
            if (entry.isJsonPrimitive()) {
                entries.add(new Animate(entry.getAsString().toLowerCase(Locale.ROOT), null));
            } else {
                for (final Map.Entry<String, JsonElement> conditional : entry.getAsJsonObject().entrySet()) {
                    entries.add(new Animate(conditional.getKey().toLowerCase(Locale.ROOT), BedrockMolang.Program.parse(conditional.getValue().getAsJsonPrimitive(), 1.0F)));
                }
            }
        }
        // The returned list is immutable.
        return List.copyOf(entries);
    }

    private static BedrockMolang.Program script(final JsonElement element) throws IOException {
        if (element == null) return null;
        final List<String> lines = new ArrayList<>();
        // Accepts either one statement string or an array of them; all are compiled into a single
        // script program.
        if (element.isJsonArray()) element.getAsJsonArray().forEach(line -> lines.add(line.getAsString()));
        else lines.add(element.getAsString());
        return BedrockMolang.Program.script(lines);
    }

    private static BedrockMolang.Program scale(final JsonObject scripts, final String axis) throws IOException {
        final JsonElement value = scripts.has(axis) ? scripts.get(axis) : scripts.get("scale");
        return value == null ? null : BedrockMolang.Program.parse(value.getAsJsonPrimitive(), 1.0F);
    }

    /**
     * A server command's stop expression, or null when the command just ends with its animation.
     */
    private static BedrockMolang.Program stop(final String expression) throws IOException {
        // A blank expression counts as absent.
        return expression == null || expression.isBlank() ? null : BedrockMolang.Program.parse(new JsonPrimitive(expression), 0.0F);
    }

    /**
     * The animation runtime state of one actor instance.
     */
    public final class Playback {
        private final BedrockMolang molang;
        private final Map<String, Clip> clips;
        /**
         * The current state name for each controller key. A key is the animate path, such as
         * "/move" for a top-level controller named move.
         */
        private final Map<String, String> states;
        /**
         * Server commands still playing; there is at most one per controller name, because a new
         * command removes the old one first.
         */
        private final List<Command> running;
        private boolean initialized;
        /**
         * Set after a failed frame so that a run of failures is logged only once;
         * hasCompleteQueries also reports it.
         */
        private boolean failed;
        /**
         * The seconds of the previous frame; NaN before the first frame, which makes the first
         * delta 0.
         */
        private float previous = Float.NaN;
        /**
         * The last command of the previous list, compared by identity to find where the new
         * commands start.
         */
        private ActorAnimationCommand lastCommand;
        private BedrockBoneAnimation.Vector scale = ONE;
        private Visibility visibility = Visibility.UNSPECIFIED;
        /**
         * Built the first time this actor has render controllers to evaluate, then reused.
         */
        private BedrockPlayerControllers controllers;

        private Playback() {
            this(new BedrockMolang(), new HashMap<>(), new HashMap<>(), new ArrayList<>());
        }

        /**
         * Also used by fork(), which passes in copies of this instance's state.
         */
        private Playback(final BedrockMolang molang, final Map<String, Clip> clips, final Map<String, String> states, final List<Command> running) {
            this.molang = molang;
            this.clips = clips;
            this.states = states;
            this.running = running;
        }

        /**
         * No timeline events and no cue consumers.
         */
        public Map<String, BedrockBoneAnimation.Transform> sample(final float seconds, final Frame frame) {
            return this.sample(seconds, frame, false, null, null);
        }

        public Map<String, BedrockBoneAnimation.Transform> sample(final float seconds, final Frame frame, final boolean events, final Consumer<SoundCue> sounds) {
            return this.sample(seconds, frame, events, sounds, null);
        }

        /**
         * Runs the scripts, controllers and animations for one frame at the given seconds since
         * the actor appeared.
         *
         * @param events whether timeline events fire (sounds, particles and scripts)
         */
        public Map<String, BedrockBoneAnimation.Transform> sample(final float seconds, final Frame frame, final boolean events,
                                                                  final Consumer<SoundCue> sounds, final Consumer<ParticleCue> particles) {
            try {
                this.molang.context(frame.context());
                // The last argument is the time since the previous frame and is never negative: if
                // seconds go back from 5 to 3, it is 0, not -2.
                this.molang.queries(frame.queries(), seconds, seconds, Float.isNaN(this.previous) ? 0.0F : Math.max(0.0F, seconds - this.previous));
                this.previous = seconds;
                // If the initialize script throws, initialized stays false and the script is tried
                // again on the next frame. Without a script, the flag is simply set.
                if (!this.initialized && BedrockActorAnimation.this.initialize != null) this.molang.value(BedrockActorAnimation.this.initialize);
                this.initialized = true;
                this.molang.variables(frame.variables());
                // Each attachable's parent_setup runs under that attachable's context; the actor's
                // own context is then restored before pre_animation.
                for (final ParentSetup setup : frame.parentSetup()) {
                    this.molang.context(setup.context());
                    this.molang.value(setup.program());
                }
                this.molang.context(frame.context());
                if (BedrockActorAnimation.this.preAnimation != null) this.molang.value(BedrockActorAnimation.this.preAnimation);
                final Pose pose = new Pose(events, sounds, particles);
                // Commands run first, so the controllers they replace can be skipped in the
                // animate pass below.
                final Set<String> controlled = this.commands(seconds, pose);
                for (final Animate entry : BedrockActorAnimation.this.animate) {
                    if (!controlled.contains(entry.name())) this.evaluate(entry, "", 1.0F, seconds, pose);
                }
                // Clips that were not played this frame are dropped, so a skipped animation starts
                // again from zero when it next plays.
                this.clips.keySet().retainAll(pose.active);
                // Scale and visibility are read after the animations have run, so they see the
                // variables this frame set.
                this.scale = new BedrockBoneAnimation.Vector(this.number(0), this.number(1), this.number(2));
                this.visibility = this.computeVisibility();
                // A successful frame clears the flag, so the next failure is logged again.
                this.failed = false;
                return pose.result();
            } catch (final IOException | RuntimeException invalid) {
                if (!this.failed) ViaFabricPlusBedrock.impl().logger().debug("Could not evaluate actor animation", invalid);
                this.failed = true;
                // A failed frame gives no transforms rather than a partial pose; controller states
                // and clips changed before the failure are kept.
                return Map.of();
            }
        }

        private float number(final int axis) throws IOException {
            final BedrockMolang.Program program = BedrockActorAnimation.this.scale[axis];
            // An axis without a scale script is 1.0.
            return program == null ? 1.0F : this.molang.value(program).getAsNumber();
        }

        /**
         * The part visibility of the actor's own render controllers; unspecified when it has none
         * or they cannot be evaluated.
         */
        private Visibility computeVisibility() {
            // With no render controllers of its own, the actor stays unspecified and no
            // controllers are built.
            if (BedrockActorAnimation.this.entity.getControllers().isEmpty()) return Visibility.UNSPECIFIED;
            try {
                if (this.controllers == null) {
                    this.controllers = new BedrockPlayerControllers(BedrockActorAnimation.this.entity, BedrockActorAnimation.this.source.renderControllers());
                }
                final List<List<PartVisibility>> rules = new ArrayList<>();
                // Each selected surface becomes one rule list, so a bone is drawn if any surface
                // shows it.
                for (final BedrockPlayerControllers.Surface surface : this.controllers.select(this.molang, true).surfaces()) {
                    rules.add(surface.visibility().stream().map(rule -> new PartVisibility(rule.compiled(), rule.visible())).toList());
                }
                return new Visibility(true, List.copyOf(rules));
            } catch (final IOException | RuntimeException invalid) {
                return Visibility.UNSPECIFIED;
            }
        }

        private void evaluate(final Animate entry, final String path, final float parentWeight, final float seconds, final Pose pose) throws IOException {
            // Weights multiply down the tree: an entry whose condition gives 0.5, under a parent
            // of weight 0.4, plays at 0.2. A null condition counts as 1.
            final float weight = parentWeight * (entry.condition() == null ? 1.0F : this.molang.value(entry.condition()).getAsNumber());
            final Node node = BedrockActorAnimation.this.nodes.get(entry.name());
            // Written as !(weight > 0) so that NaN is rejected along with zero and negative
            // weights; an unknown name plays nothing.
            if (node == null || !(weight > 0.0F)) return;
            // The key is the path through the tree, so the same animation under two controllers
            // keeps two separate clips. For example, "walk" in state "walking" of top-level
            // controller "move" gets the key "/move#walking/walk".
            final String key = path + "/" + entry.name();
            switch (node) {
                case ClipNode clip -> this.play(clip.animation(), key, weight, seconds, pose);
                case Controller controller -> this.control(controller, key, weight, seconds, pose);
            }
        }

        private void play(final BedrockBoneAnimation animation, final String key, final float weight, final float seconds, final Pose pose) throws IOException {
            // A clip starts on the first frame it is played, and its start is that frame's
            // seconds.
            final Clip clip = this.clips.computeIfAbsent(key, ignored -> new Clip(seconds));
            pose.active.add(key);
            // Elapsed time is the seconds since the clip started, unless the animation has an
            // animTimeUpdate program; that program sees the clip's previous time as its anim time.
            float elapsed = seconds - clip.start;
            if (animation.animTimeUpdate() != null) {
                this.molang.animTime(clip.time);
                elapsed = this.molang.value(animation.animTimeUpdate()).getAsNumber();
            }
            // time() gives NaN once the animation is over. The clip is then marked finished, which
            // controller transitions and commands read, and it adds nothing to this frame.
            final float time = animation.time(elapsed);
            clip.finished = Float.isNaN(time);
            if (clip.finished) return;
            clip.time = elapsed;
            // events() gets the previous sampled time and the current one; the previous time is
            // NaN on a clip's first frame.
            if (pose.events) animation.events(clip.last, time, this.molang, pose::sound, pose::particle);
            clip.last = time;
            // The animation's blend weight multiplies the tree weight; an animation without one
            // uses 1.
            final float blend = animation.blendWeight() == null ? 1.0F : this.molang.value(animation.blendWeight()).getAsNumber();
            pose.add(animation.pose(this.molang, time), weight * blend);
        }

        private void control(final Controller controller, final String key, final float weight, final float seconds, final Pose pose) throws IOException {
            // A missing state name, or one no longer in the controller, falls back to the initial
            // state and enters it.
            String name = this.states.get(key);
            State state = name == null ? null : controller.states().get(name);
            if (state == null) {
                name = controller.initial();
                state = this.enter(controller, key, name, pose);
                // If the initial state does not exist either, the controller plays nothing this
                // frame.
                if (state == null) return;
            }
            // Transitions see whether the state's animations had finished by the previous frame.
            final String prefix = key + "#" + name + "/";
            // For key "/move" in state "idle", the prefix is "/move#idle/". It also matches clips
            // of controllers nested inside that state.
            final List<Clip> owned = this.clips.entrySet().stream().filter(clip -> clip.getKey().startsWith(prefix)).map(Map.Entry::getValue).toList();
            // With no clips yet, all_animations_finished is false, so a state that has just been
            // entered does not leave at once on that query.
            this.molang.query("all_animations_finished", !owned.isEmpty() && owned.stream().allMatch(clip -> clip.finished));
            this.molang.query("any_animation_finished", owned.stream().anyMatch(clip -> clip.finished));
            // Only the first transition whose target exists and whose condition holds is taken, so
            // at most one state change happens per frame. The new state's animations play in the
            // same frame.
            for (final Transition transition : state.transitions()) {
                if (controller.states().containsKey(transition.target()) && this.molang.value(transition.condition()).getAsBoolean()) {
                    // on_exit runs before the new state is entered, so its writes are visible to
                    // the new state's on_entry.
                    if (state.onExit() != null) this.molang.value(state.onExit());
                    name = transition.target();
                    state = this.enter(controller, key, name, pose);
                    break;
                }
            }
            for (final Animate entry : state.animations()) this.evaluate(entry, key + "#" + name, weight, seconds, pose);
        }

        private State enter(final Controller controller, final String key, final String name, final Pose pose) throws IOException {
            final State state = controller.states().get(name);
            if (state == null) return null;
            this.states.put(key, name);
            // Animations of the state start over on every entry.
            this.clips.keySet().removeIf(clip -> clip.startsWith(key + "#" + name + "/"));
            if (state.onEntry() != null) this.molang.value(state.onEntry());
            // Entry sounds and particles fire only when the frame has events on; the state change
            // happens either way.
            if (pose.events) {
                state.sounds().forEach(pose::sound);
                state.particles().forEach(pose::particle);
            }
            return state;
        }

        /**
         * Starts the commands the server sent since the last frame and plays the running ones;
         * a command replaces its controller until its stop expression holds or its animation ends.
         *
         * @return the controllers the commands replace
         */
        private Set<String> commands(final float seconds, final Pose pose) throws IOException {
            final Set<String> controlled = new HashSet<>();
            for (final Iterator<Command> iterator = this.running.iterator(); iterator.hasNext(); ) {
                final Command command = iterator.next();
                final String key = "command/" + command.controller;
                // A command ends in three cases: its stop expression holds, its animation could
                // not be resolved, or its clip was marked finished on an earlier frame.
                if (command.stop != null && this.molang.value(command.stop).getAsBoolean()
                        || command.animation == null || this.clips.containsKey(key) && this.clips.get(key).finished) {
                    iterator.remove();
                    this.clips.remove(key);
                    // The next state is written straight into the top-level key "/" + controller
                    // without entering it, so on_entry does not run and no clips are cleared. An
                    // unknown name falls back to the initial state in control().
                    if (!command.nextState.isEmpty()) this.states.put("/" + command.controller, command.nextState);
                    continue;
                }
                // Only commands still running block their controller, so after a command ends, the
                // controller's own animate entry plays again in the same frame.
                controlled.add(command.controller);
                // A command's clip always plays at full weight, whatever the animate condition is.
                this.play(command.animation, key, 1.0F, seconds, pose);
            }
            return controlled;
        }

        /**
         * Receives the server's full command list and starts only the commands that follow the one
         * seen last time, searching from the end by identity. For example, with [a, b, c] and
         * lastCommand b, only c starts; if b is no longer in the list, every command starts again.
         */
        public void commands(final NativeAnimationControllers commands) {
            final List<ActorAnimationCommand> list = commands == null ? List.of() : commands.commands();
            int first = 0;
            for (int index = list.size() - 1; index >= 0; index--) {
                if (list.get(index) == this.lastCommand) {
                    first = index + 1;
                    break;
                }
            }
            for (final ActorAnimationCommand command : list.subList(first, list.size())) {
                try {
                    // The controller identifier is turned into the actor's short name, so it
                    // matches the animate entry it replaces.
                    final String controller = BedrockActorAnimation.this.shortName(command.controller());
                    // The actor's short names are checked first, then full identifiers in the
                    // source. Java evaluates getOrDefault's default argument before the call, so
                    // the source lookup always runs and its failures reach the catch below.
                    final Node node = BedrockActorAnimation.this.nodes.getOrDefault(command.animation().toLowerCase(Locale.ROOT), BedrockActorAnimation.this.source.node(command.animation()));
                    this.running.removeIf(running -> running.controller.equals(controller));
                    this.clips.remove("command/" + controller);
                    // A name that resolves to a controller, or to nothing, stores a null
                    // animation. commands() removes such a command on the next frame and applies
                    // its next state.
                    this.running.add(new Command(controller, node instanceof final ClipNode clip ? clip.animation() : null, stop(command.stopExpression()), command.nextState()));
                } catch (final IOException | RuntimeException invalid) {
                    ViaFabricPlusBedrock.impl().logger().debug("Ignoring invalid actor animation command", invalid);
                }
            }
            // Remembered even when every new command failed, so failed commands are not tried
            // again.
            if (!list.isEmpty()) this.lastCommand = list.getLast();
        }

        /**
         * Evaluates with this actor's Molang state, so render controller expressions see the
         * variables of the last sampled frame.
         */
        public BedrockPlayerControllers.Selection renderControllers(final BedrockPlayerControllers controllers) throws IOException {
            return controllers.select(this.molang, true);
        }

        public BedrockAttachableBindings.Resolved bindings(final BedrockAttachableBindings bindings) throws IOException {
            return bindings.evaluate(this.molang);
        }

        public BedrockBoneAnimation.Vector scale() {
            return this.scale;
        }

        public Visibility visibility() {
            return this.visibility;
        }

        /**
         * @return false after a frame that read a query it was not given or could not be evaluated
         */
        public boolean hasCompleteQueries() {
            // Also false after any failed frame, until a frame succeeds again.
            return !this.failed && this.molang.hasCompleteQueries();
        }

        public SoundCue soundCue(final BedrockAnimationSound sound) {
            // The effect name is lower-cased to match the keys of sounds; an unknown effect gives
            // null.
            final String definition = BedrockActorAnimation.this.sounds.get(sound.effect().toLowerCase(Locale.ROOT));
            return definition == null ? null : new SoundCue(definition, sound.locator(), BedrockActorAnimation.this.library);
        }

        public ParticleCue particleCue(final BedrockAnimationParticle.Cue particle) {
            final String identifier = BedrockActorAnimation.this.particles.get(particle.effect().toLowerCase(Locale.ROOT));
            return identifier == null ? null : new ParticleCue(identifier, particle.locator(), particle.bindToActor(), particle.preEffectScript(), BedrockActorAnimation.this.library);
        }

        /**
         * A copy that goes on from this point on its own: variables, controller states and running
         * animations are copied.
         */
        public Playback fork() {
            // Clips are copied one by one because they change as they play. The fork gets a new
            // running list that holds the same Command records. Scale, visibility, failed and the
            // cached render controllers start from their defaults in the fork.
            final Map<String, Clip> clips = new HashMap<>();
            this.clips.forEach((key, clip) -> clips.put(key, clip.copy()));
            final Playback fork = new Playback(this.molang.copy(), clips, new HashMap<>(this.states), new ArrayList<>(this.running));
            fork.initialized = this.initialized;
            fork.previous = this.previous;
            fork.lastCommand = this.lastCommand;
            return fork;
        }

        /**
         * Sums the weighted offsets of every playing animation; scales multiply.
         */
        private final class Pose {
            private final boolean events;
            private final Consumer<SoundCue> sounds;
            private final Consumer<ParticleCue> particles;
            /**
             * The clip keys played this frame; sample() keeps only these clips.
             */
            private final Set<String> active = new HashSet<>();
            /**
             * Per bone: position x, y, z, then rotation x, y, z, then scale x, y, z, starting from
             * offsets of 0 and a scale of 1.
             */
            private final Map<String, float[]> bones = new LinkedHashMap<>();
            /**
             * Bones that some animation marked for entity-relative rotation; a single such
             * animation marks the whole bone.
             */
            private final Set<String> relative = new HashSet<>();

            private Pose(final boolean events, final Consumer<SoundCue> sounds, final Consumer<ParticleCue> particles) {
                this.events = events;
                this.sounds = sounds;
                this.particles = particles;
            }

            private void sound(final BedrockAnimationSound sound) {
                final SoundCue cue = Playback.this.soundCue(sound);
                // A cue with no matching effect, or a frame with no consumer, is dropped without
                // notice.
                if (cue != null && this.sounds != null) this.sounds.accept(cue);
            }

            private void particle(final BedrockAnimationParticle.Cue particle) {
                final ParticleCue cue = Playback.this.particleCue(particle);
                if (cue != null && this.particles != null) this.particles.accept(cue);
            }

            private void add(final Map<String, BedrockBoneAnimation.Transform> pose, final float weight) {
                pose.forEach((bone, transform) -> {
                    final float[] sum = this.bones.computeIfAbsent(bone, ignored -> new float[]{0, 0, 0, 0, 0, 0, 1, 1, 1});
                    // Positions and rotations add weighted offsets: rotating x by 30 at weight 0.5
                    // and by 10 at weight 1 gives 25.
                    sum[0] += transform.position().x() * weight;
                    sum[1] += transform.position().y() * weight;
                    sum[2] += transform.position().z() * weight;
                    sum[3] += transform.rotation().x() * weight;
                    sum[4] += transform.rotation().y() * weight;
                    sum[5] += transform.rotation().z() * weight;
                    // Each scale is blended towards 1 by its weight and then multiplied in: scale
                    // 2 at weight 0.5 gives a factor of 1.5, and another scale 2 at weight 1
                    // brings the bone to 3.
                    sum[6] *= 1.0F + (transform.scale().x() - 1.0F) * weight;
                    sum[7] *= 1.0F + (transform.scale().y() - 1.0F) * weight;
                    sum[8] *= 1.0F + (transform.scale().z() - 1.0F) * weight;
                    if (transform.entityRelativeRotation()) this.relative.add(bone);
                });
            }

            private Map<String, BedrockBoneAnimation.Transform> result() {
                final Map<String, BedrockBoneAnimation.Transform> result = new LinkedHashMap<>();
                this.bones.forEach((bone, sum) -> result.put(bone, new BedrockBoneAnimation.Transform(
                        new BedrockBoneAnimation.Vector(sum[0], sum[1], sum[2]),
                        new BedrockBoneAnimation.Vector(sum[3], sum[4], sum[5]),
                        new BedrockBoneAnimation.Vector(sum[6], sum[7], sum[8]),
                        this.relative.contains(bone)
                )));
                // The returned map is immutable.
                return Map.copyOf(result);
            }
        }
    }

    /**
     * Playback state of one clip: the start in actor seconds, the last elapsed time (read by
     * animTimeUpdate), the last sampled animation time (for events), and whether time() reported
     * the end.
     */
    private static final class Clip {
        private final float start;
        private float time;
        private float last = Float.NaN;
        private boolean finished;

        private Clip(final float start) {
            this.start = start;
        }

        private Clip copy() {
            final Clip copy = new Clip(this.start);
            copy.time = this.time;
            copy.last = this.last;
            copy.finished = this.finished;
            return copy;
        }
    }

    /**
     * stop is null when the command ends with its animation; animation is null when the name did
     * not resolve to a clip.
     */
    private record Command(String controller, BedrockBoneAnimation animation, BedrockMolang.Program stop, String nextState) {
    }

    /**
     * Every node is either a clip or a controller, which keeps the switch in evaluate exhaustive.
     */
    private sealed interface Node permits ClipNode, Controller {
    }

    private record ClipNode(BedrockBoneAnimation animation) implements Node {
    }

    private record Controller(String initial, Map<String, State> states) implements Node {
        /**
         * Reads one controller definition into immutable states; each key of a transition object
         * names a target state, and its value is the condition.
         */
        static Controller read(final JsonObject definition) throws IOException {
            final Map<String, State> states = new HashMap<>();
            for (final Map.Entry<String, JsonElement> entry : definition.getAsJsonObject("states").entrySet()) {
                final JsonObject state = entry.getValue().getAsJsonObject();
                final List<Transition> transitions = new ArrayList<>();
                if (state.has("transitions")) {
                    for (final JsonElement transition : state.getAsJsonArray("transitions")) {
                        for (final Map.Entry<String, JsonElement> target : transition.getAsJsonObject().entrySet()) {
                            transitions.add(new Transition(target.getKey(), BedrockMolang.Program.parse(target.getValue().getAsJsonPrimitive(), 0.0F)));
                        }
                    }
                }
                final List<BedrockAnimationSound> sounds = new ArrayList<>();
                // Sounds of a state carry an empty locator.
                if (state.has("sound_effects")) state.getAsJsonArray("sound_effects").forEach(sound -> sounds.add(new BedrockAnimationSound(
                        sound.getAsJsonObject().get("effect").getAsString(), "")));
                final List<BedrockAnimationParticle.Cue> particles = new ArrayList<>();
                if (state.has("particle_effects")) state.getAsJsonArray("particle_effects").forEach(particle -> {
                    final JsonObject effect = particle.getAsJsonObject();
                    particles.add(new BedrockAnimationParticle.Cue(effect.get("effect").getAsString(),
                            effect.has("locator") ? effect.get("locator").getAsString() : "",
                            !effect.has("bind_to_actor") || effect.get("bind_to_actor").getAsBoolean(),
                            effect.has("pre_effect_script") ? effect.get("pre_effect_script").getAsString() : ""));
                });
                states.put(entry.getKey(), new State(animate(state.get("animations")), List.copyOf(transitions),
                        script(state.get("on_entry")), script(state.get("on_exit")), List.copyOf(sounds), List.copyOf(particles)));
            }
            // Without initial_state, the controller starts in "default".
            final String initial = definition.has("initial_state") ? definition.get("initial_state").getAsString() : "default";
            // State names keep their case; transition targets and next states must match them
            // exactly.
            return new Controller(initial, Map.copyOf(states));
        }
    }

    private record State(List<Animate> animations, List<Transition> transitions, BedrockMolang.Program onEntry, BedrockMolang.Program onExit,
                         List<BedrockAnimationSound> sounds, List<BedrockAnimationParticle.Cue> particles) {
    }

    private record Transition(String target, BedrockMolang.Program condition) {
    }

    private record Animate(String name, BedrockMolang.Program condition) {
    }

    /**
     * The animation, controller and render controller definitions an actor reads its names from.
     * Parsed nodes are kept, so each definition is read once.
     */
    private static final class Source {
        private final Map<String, JsonObject> animations;
        private final Map<String, JsonObject> controllers;
        private final Map<String, BedrockRenderController> renderControllers;
        /**
         * Nodes by lower-cased identifier, filled in lazily by node().
         */
        private final Map<String, Node> parsed = new HashMap<>();

        private Source(final Map<String, JsonObject> animations, final Map<String, JsonObject> controllers, final Map<String, BedrockRenderController> renderControllers) {
            this.animations = animations;
            this.controllers = controllers;
            this.renderControllers = renderControllers;
        }

        static Source of(final BedrockResourceLibrary library) throws IOException {
            final Map<String, JsonObject> animations = new HashMap<>();
            library.definitions("animations", "animations").forEach((id, definition) -> animations.put(id, definition.value()));
            final Map<String, JsonObject> controllers = new HashMap<>();
            library.definitions("animation_controllers", "animation_controllers").forEach((id, definition) -> controllers.put(id.toLowerCase(Locale.ROOT), definition.value()));
            // Render controllers are gathered into one relocated-Gson object shaped
            // {"render_controllers": {id: definition}}, which is the input
            // BedrockRenderController.fromJson receives.
            final com.viaversion.viaversion.libs.gson.JsonObject render = new com.viaversion.viaversion.libs.gson.JsonObject();
            final com.viaversion.viaversion.libs.gson.JsonObject renderDefinitions = new com.viaversion.viaversion.libs.gson.JsonObject();
            library.definitions("render_controllers", "render_controllers").forEach((id, definition) ->
                    renderDefinitions.add(id, com.viaversion.viaversion.libs.gson.JsonParser.parseString(definition.value().toString())));
            render.add("render_controllers", renderDefinitions);
            return new Source(animations, controllers, BedrockRenderController.fromJson(render));
        }

        static Source of(final ResourcePackStorage packs) throws IOException {
            try {
                final Map<String, JsonObject> animations = new HashMap<>();
                final Map<String, JsonObject> controllers = new HashMap<>();
                // Packs are read from bottom to top, so a definition in a higher pack replaces one
                // with the same lower-cased identifier from a lower pack.
                for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
                    for (final String path : pack.content().getFilesDeep("animations/", ".json")) {
                        // Each file is parsed again into plain Gson through its string form.
                        final JsonObject document = JsonParser.parseString(pack.content().getJson(path).toString()).getAsJsonObject();
                        if (document.has("animations")) document.getAsJsonObject("animations").entrySet().forEach(entry ->
                                animations.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().getAsJsonObject()));
                    }
                    for (final String path : pack.content().getFilesDeep("animation_controllers/", ".json")) {
                        final JsonObject document = JsonParser.parseString(pack.content().getJson(path).toString()).getAsJsonObject();
                        if (document.has("animation_controllers")) document.getAsJsonObject("animation_controllers").entrySet().forEach(entry ->
                                controllers.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue().getAsJsonObject()));
                    }
                }
                // Render controllers are taken as the storage has already parsed them.
                return new Source(animations, controllers, packs.getRenderControllers().renderControllers());
            } catch (final RuntimeException invalid) {
                throw new IOException("Invalid actor animation resources", invalid);
            }
        }

        Map<String, BedrockRenderController> renderControllers() {
            return this.renderControllers;
        }

        /**
         * @return the animation or controller with this identifier, or null when none exists
         */
        synchronized Node node(final String identifier) throws IOException {
            final String id = identifier.toLowerCase(Locale.ROOT);
            Node node = this.parsed.get(id);
            if (node != null) return node;
            if (this.animations.containsKey(id)) node = new ClipNode(BedrockBoneAnimation.read(this.animations.get(id)));
            else if (this.controllers.containsKey(id)) {
                try {
                    node = Controller.read(this.controllers.get(id));
                } catch (final RuntimeException invalid) {
                    throw new IOException("Invalid animation controller " + identifier, invalid);
                }
            }
            if (node != null) this.parsed.put(id, node);
            return node;
        }
    }

    /**
     * Evaluates a Molang function call; arguments are floats and strings.
     */
    @FunctionalInterface
    public interface Query {
        Object evaluate(List<Object> arguments);
    }

    /**
     * The inputs of one frame: queries, variables, context and the parent setup scripts of
     * attached items.
     */
    public record Frame(Map<String, Object> queries, Map<String, Float> variables, Map<String, Object> context, List<ParentSetup> parentSetup) {
        /**
         * Shorthand with an empty context and no parent setup.
         */
        public Frame(final Map<String, Object> queries, final Map<String, Float> variables) {
            this(queries, variables, Map.of());
        }

        public Frame(final Map<String, Object> queries, final Map<String, Float> variables, final Map<String, Object> context) {
            this(queries, variables, context, List.of());
        }

        public Frame withParentSetup(final List<ParentSetup> parentSetup) {
            // The list is copied, so the caller's later changes do not reach the frame.
            return new Frame(this.queries, this.variables, this.context, List.copyOf(parentSetup));
        }
    }

    /**
     * An attachable's parent_setup script, run on its wearer with the attachable's context.
     */
    public static final class ParentSetup {
        private final List<String> expressions;
        private final Map<String, Object> context;
        private BedrockMolang.Program program;

        /**
         * Both inputs are copied into immutable collections when the setup is created.
         */
        public ParentSetup(final List<String> expressions, final Map<String, Object> context) {
            this.expressions = List.copyOf(expressions);
            this.context = Map.copyOf(context);
        }

        Map<String, Object> context() {
            return this.context;
        }

        /**
         * Compiled on first use and reused afterwards; synchronized so that concurrent first calls
         * compile only once.
         */
        synchronized BedrockMolang.Program program() throws IOException {
            if (this.program == null) this.program = BedrockMolang.Program.script(this.expressions);
            return this.program;
        }
    }

    /**
     * A bone pattern of one render controller and whether it shows the matching bones.
     */
    public record PartVisibility(BedrockBonePattern pattern, boolean visible) {
    }

    /**
     * Which bones are drawn: unspecified draws everything; otherwise a bone is drawn when any
     * controller shows it, the last matching rule of a controller deciding and unmatched bones
     * being shown.
     */
    public record Visibility(boolean specified, List<List<PartVisibility>> controllers) {
        public static final Visibility UNSPECIFIED = new Visibility(false, List.of());

        public boolean visible(final String bone) {
            // Bone names are matched without humanoid names.
            return this.visible(bone, false);
        }

        public boolean visible(final String bone, final boolean humanoidNames) {
            // A visibility that is specified but has no controllers also draws every bone.
            if (!this.specified || this.controllers.isEmpty()) return true;
            for (final List<PartVisibility> controller : this.controllers) {
                boolean visible = true;
                // Rules apply in order, so in a controller with a hide rule matching every bone
                // followed by a show rule matching "head", "head" is shown and every other bone is
                // hidden.
                for (final PartVisibility rule : controller) {
                    if (rule.pattern().matches(bone, humanoidNames)) visible = rule.visible();
                }
                if (visible) return true;
            }
            return false;
        }
    }

    /**
     * A sound an animation started, played at a position once the locator is placed.
     */
    public static final class SoundCue {
        private final String sound;
        private final String locator;
        private final BedrockResourceLibrary library;

        private SoundCue(final String sound, final String locator, final BedrockResourceLibrary library) {
            this.sound = sound;
            this.locator = locator;
            this.library = library;
        }

        public String locator() {
            return this.locator;
        }

        /**
         * A null library, as for server attachables, plays from the server resource library. A
         * load failure is logged at debug level and the sound is skipped.
         */
        public void play(final Vec3 position) {
            try {
                BedrockSoundPlayback.play(this.library == null ? BedrockServerResources.library() : this.library, this.sound, position, 1.0F, 1.0F);
            } catch (final IOException unavailable) {
                ViaFabricPlusBedrock.impl().logger().debug("Could not play animation sound {}", this.sound, unavailable);
            }
        }
    }

    /**
     * A particle effect an animation started; attached effects follow their actor.
     */
    public static final class ParticleCue {
        private final String identifier;
        private final String locator;
        private final boolean attached;
        private final String preEffectScript;
        private final BedrockResourceLibrary library;

        private ParticleCue(final String identifier, final String locator, final boolean attached, final String preEffectScript, final BedrockResourceLibrary library) {
            this.identifier = identifier;
            this.locator = locator;
            this.attached = attached;
            this.preEffectScript = preEffectScript;
            this.library = library;
        }

        public boolean attached() {
            return this.attached;
        }

        public String locator() {
            return this.locator;
        }

        /**
         * Builds a fresh Molang environment for each play and runs the pre-effect script in it
         * before the effect starts with that environment. Runtime failures are caught as well, so
         * a bad effect never breaks the frame that started it.
         */
        public void play(final Vec3 origin, final Supplier<BedrockParticleAttachment> attachment) {
            try {
                final BedrockMolang environment = new BedrockMolang();
                // A blank pre-effect script is skipped.
                if (!this.preEffectScript.isBlank()) environment.value(BedrockMolang.Program.script(List.of(this.preEffectScript)));
                BedrockParticlePlayback.play(this.library == null ? BedrockServerResources.library() : this.library,
                        this.identifier, environment, null, origin, attachment);
            } catch (final IOException | RuntimeException unavailable) {
                ViaFabricPlusBedrock.impl().logger().debug("Could not play animation particle {}", this.identifier, unavailable);
            }
        }
    }
}
