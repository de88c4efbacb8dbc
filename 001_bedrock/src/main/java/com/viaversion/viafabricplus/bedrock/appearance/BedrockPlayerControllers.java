/*
 * Evaluates a Bedrock entity's render controllers in one shared Molang environment to decide,
 * frame by frame, the geometry, textures, materials, UV transform and bone visibility that each
 * controller contributes. The constructor keeps only the controllers the entity references,
 * resolves their UV expressions and compiles each visibility pattern once. Each select call
 * installs queries, runs the initialize script on the first call only and pre_animation on every
 * call, then walks the controller references in order. Parsed expressions and scripts are cached
 * by their text, and Molang state carries over between calls, so bindings and parentSetup see what
 * earlier scripts left behind.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.data.bedrock.BedrockEntityData;
import org.cube.converter.data.bedrock.controller.BedrockRenderController;
import org.redlance.mocha.runtime.value.Value;

public final class BedrockPlayerControllers {
    private final BedrockEntityData entity;
    private final Map<String, BedrockRenderController> controllers;
    private final Map<String, UvAnimation> uvAnimations;
    private final Map<String, BedrockBonePattern> visibilityPatterns;
    private final BedrockMolang molang = new BedrockMolang();
    private final Map<String, BedrockMolang.Program> programs = new HashMap<>();
    /**
     * Cache keys are whole script lists; run stores a copy of the list, so a later change to the
     * caller's list does not alter the key.
     */
    private final Map<List<String>, BedrockMolang.Program> scripts = new HashMap<>();
    /**
     * Becomes true after the first select has run the initialize script; it also decides whether a
     * time delta can be computed.
     */
    private boolean initialized;
    private float previousTime;

    public BedrockPlayerControllers(BedrockEntityData entity, Map<String, BedrockRenderController> controllers) {
        this(entity, controllers, Map.of());
    }

    /**
     * References whose identifier is missing from the controllers map are dropped here and again
     * in select. A supplied UV animation replaces the controller's own expressions for that
     * identifier.
     */
    public BedrockPlayerControllers(BedrockEntityData entity, Map<String, BedrockRenderController> controllers, Map<String, UvAnimation> uvAnimations) {
        this.entity = entity;
        final var selected = new HashMap<String, BedrockRenderController>();
        final var uv = new HashMap<String, UvAnimation>();
        for (final var reference : entity.getControllers()) {
            final var controller = controllers.get(reference.identifier());
            if (controller == null) continue;
            selected.put(reference.identifier(), controller);
            final var nativeUv = controller.uvAnimation();
            // Every kept identifier gets an entry, so the uvAnimations lookup in select never
            // returns null for a controller that passed its null check.
            uv.put(reference.identifier(), uvAnimations.getOrDefault(reference.identifier(), new UvAnimation(nativeUv.offsetU(), nativeUv.offsetV(), nativeUv.scaleU(), nativeUv.scaleV())));
        }
        this.controllers = Map.copyOf(selected);
        this.uvAnimations = Map.copyOf(uv);
        // Rules that share a pattern reuse one compiled wildcard, and the lookup in select always
        // finds it because it walks the same controllers.
        final var patterns = new HashMap<String, BedrockBonePattern>();
        for (final var controller : this.controllers.values())
            for (final var rule : controller.partVisibility())
                patterns.computeIfAbsent(rule.pattern(), BedrockBonePattern::wildcard);
        visibilityPatterns = Map.copyOf(patterns);
        molang.binding("geometry", entity.getGeometries());
        molang.binding("texture", entity.getTextures());
        molang.binding("material", entity.getMaterials());
    }

    public Selection select(float time, Map<String, Object> properties, Map<String, Object> queries, Map<String, Float> variables) throws IOException {
        return select(time, properties, queries, variables, Map.of());
    }

    public Selection select(float time, Map<String, Object> properties, Map<String, Object> queries, Map<String, Float> variables, Map<String, Object> context) throws IOException {
        return select(time, properties, queries, variables, context, false);
    }

    /**
     * The order matters: queries and the delta come first so initialize and pre_animation can read
     * them, and caller variables are applied after initialize and before pre_animation.
     */
    public Selection select(float time, Map<String, Object> properties, Map<String, Object> queries, Map<String, Float> variables, Map<String, Object> context, boolean includeBody) throws IOException {
        molang.context(context);
        final var frame = new HashMap<>(queries);
        frame.put("life_time", time);
        // Returns 0 when called with no arguments or when the key is absent; the first argument is
        // turned into a string, so a numeric 1 looks up "1".
        frame.put("property", (BedrockActorAnimation.Query) args -> args.isEmpty() ? 0 : properties.getOrDefault(String.valueOf(args.getFirst()), 0));
        frame.put("has_property", (BedrockActorAnimation.Query) args -> !args.isEmpty() && properties.containsKey(String.valueOf(args.getFirst())));
        // The delta is 0 on the first call and is clamped at 0 afterwards: a previous time of 10.0
        // and a current time of 10.05 give 0.05, and a clock that goes back to 9 gives 0.
        molang.queries(frame, time, time, initialized ? Math.max(0, time - previousTime) : 0);
        previousTime = time;
        if (!initialized) {
            run(entity.getScripts().initialize());
            initialized = true;
        }
        molang.variables(variables);
        run(entity.getScripts().pre_animation());
        return select(molang, includeBody);
    }

    /**
     * Evaluates against whatever state the last select or parentSetup left in the shared
     * environment.
     */
    public BedrockAttachableBindings.Resolved bindings(BedrockAttachableBindings bindings) throws IOException {
        return bindings.evaluate(molang);
    }

    /**
     * The maps are bound again because the environment passed in may not be the one the
     * constructor set up.
     */
    Selection select(BedrockMolang molang, boolean includeBody) throws IOException {
        molang.binding("geometry", entity.getGeometries());
        molang.binding("texture", entity.getTextures());
        molang.binding("material", entity.getMaterials());
        final var surfaces = new ArrayList<Surface>();
        var body = false;
        for (final var reference : entity.getControllers()) {
            // A reference with a blank condition always applies; otherwise its condition must
            // evaluate to true.
            if (!reference.condition().isBlank() && !value(molang, reference.condition()).getAsBoolean()) continue;
            final var controller = controllers.get(reference.identifier());
            if (controller == null) continue;
            final var arrays = new HashMap<String, Object>();
            for (final var group : List.of(controller.geometries(), controller.textures(), controller.materials()))
                for (final var array : group) {
                    final var values = new String[array.values().size()];
                    for (var index = 0; index < values.length; index++) values[index] = value(molang, array.values().get(index)).getAsString();
                    final var name = array.name();
                    // The "array." prefix is stripped without regard to case, so "Array.skins" is
                    // stored as "skins"; when two arrays reduce to the same name, the later one
                    // wins.
                    arrays.put(name.regionMatches(true, 0, "array.", 0, 6) ? name.substring(6) : name, values);
                }
            // The array binding is replaced for each controller, so one controller's arrays are
            // not visible to the next.
            molang.binding("array", arrays);
            final var geometry = value(molang, controller.geometryExpression()).getAsString();
            final var materials = new LinkedHashMap<String, String>();
            for (final var assignment : controller.materialAssignments()) {
                final var selected = value(molang, assignment.expression()).getAsString();
                // Removing before putting moves a repeated pattern to the end of the insertion
                // order and gives it the latest value.
                materials.remove(assignment.pattern());
                materials.put(assignment.pattern(), selected);
            }
            // With no assignments, a single catch-all "*" entry maps to entity_alphatest.
            if (materials.isEmpty()) materials.put("*", "entity_alphatest");
            final var animation = uvAnimations.get(reference.identifier());
            final var uv = new Uv(
                    value(molang, animation.offsetX()).getAsNumber(),
                    value(molang, animation.offsetY()).getAsNumber(),
                    value(molang, animation.scaleX()).getAsNumber(),
                    value(molang, animation.scaleY()).getAsNumber()
            );
            final var visibility = new ArrayList<Visibility>();
            for (final var rule : controller.partVisibility())
                visibility.add(new Visibility(rule.pattern(), value(molang, rule.expression()).getAsBoolean(), visibilityPatterns.get(rule.pattern())));
            final float lightMultiplier = value(molang, controller.lightColorMultiplierExpression()).getAsNumber();
            final var textures = new ArrayList<String>();
            for (final var expression : controller.textureExpressions()) textures.add(value(molang, expression).getAsString());
            // A controller with no texture expressions adds no surface and cannot set the body
            // flag.
            if (textures.isEmpty()) continue;
            final var texture = textures.getFirst();
            // Stock humanoid geometry with the steve or alex texture marks the body visible, and
            // the surface is left out unless includeBody is set; Surface.nativeBody applies the
            // same test.
            if ((geometry.equals("geometry.humanoid.custom") || geometry.equals("geometry.humanoid.customSlim")) && (texture.equals("textures/entity/steve") || texture.equals("textures/entity/alex"))) {
                body = true;
                if (!includeBody) continue;
            }
            // A blank geometry or a blank first texture drops the surface, though the body flag
            // above may already be set.
            if (!geometry.isBlank() && !texture.isBlank())
                surfaces.add(new Surface(reference.identifier(), geometry, textures, materials, uv, List.copyOf(visibility), controller.ignoreLighting(), lightMultiplier));
        }
        return new Selection(body, List.copyOf(surfaces));
    }

    private void run(List<String> expressions) throws IOException {
        var program = scripts.get(expressions);
        if (program == null) {
            program = BedrockMolang.Program.script(expressions);
            scripts.put(List.copyOf(expressions), program);
        }
        molang.value(program);
    }

    /**
     * Each expression string is parsed once and reused; every evaluation runs in the environment
     * passed in.
     */
    private Value value(BedrockMolang molang, String expression) throws IOException {
        var program = programs.get(expression);
        if (program == null) {
            program = BedrockMolang.Program.parse(new JsonPrimitive(expression), 0);
            programs.put(expression, program);
        }
        return molang.value(program);
    }

    /**
     * Runs scripts outside select and leaves the initialized flag and the time state unchanged.
     */
    public void parentSetup(List<String> expressions, Map<String, Object> context) throws IOException {
        molang.context(context);
        run(expressions);
    }

    /**
     * The fields hold Molang expression strings, which select evaluates into a Uv on each call.
     */
    public record UvAnimation(String offsetX, String offsetY, String scaleX, String scaleY) {
    }

    /**
     * bodyVisible is true when any applied controller used the stock humanoid body, even if its
     * surface was left out.
     */
    public record Selection(boolean bodyVisible, List<Surface> surfaces) {
    }

    public record Surface(String controller, String geometry, List<String> textures, Map<String, String> materials, Uv uv, List<Visibility> visibility, boolean ignoreLighting, float lightMultiplier) {
        public Surface {
            textures = List.copyOf(textures);
            materials = Collections.unmodifiableMap(new LinkedHashMap<>(materials));
            // select never reaches this exception because it skips controllers that have no
            // textures.
            if (textures.isEmpty()) throw new IllegalArgumentException("Empty controller texture bindings");
        }

        public boolean nativeBody() {
            return (geometry.equals("geometry.humanoid.custom") || geometry.equals("geometry.humanoid.customSlim"))
                    && (textures.getFirst().equals("textures/entity/steve") || textures.getFirst().equals("textures/entity/alex"));
        }
    }

    /**
     * Equality and hashing use only pattern and visible; the compiled form is always derived from
     * the same pattern.
     */
    public static final class Visibility {
        private final String pattern;
        private final boolean visible;
        private final BedrockBonePattern compiled;

        public Visibility(String pattern, boolean visible) {
            this(pattern, visible, BedrockBonePattern.wildcard(pattern));
        }

        private Visibility(String pattern, boolean visible, BedrockBonePattern compiled) {
            this.pattern = pattern;
            this.visible = visible;
            this.compiled = compiled;
        }

        public BedrockBonePattern compiled() {
            return compiled;
        }

        public String pattern() {
            return pattern;
        }

        public boolean visible() {
            return visible;
        }

        public boolean matches(String bone) {
            return matches(bone, false);
        }

        public boolean matches(String bone, boolean humanoidNames) {
            return compiled.matches(bone, humanoidNames);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Visibility value && pattern.equals(value.pattern) && visible == value.visible;
        }

        @Override
        public int hashCode() {
            return 31 * pattern.hashCode() + Boolean.hashCode(visible);
        }

        @Override
        public String toString() {
            return "Visibility[pattern=" + pattern + ", visible=" + visible + "]";
        }
    }

    public record Uv(float offsetX, float offsetY, float scaleX, float scaleY) {
        /**
         * Zero offset and unit scale, so texture coordinates stay unchanged.
         */
        public static final Uv IDENTITY = new Uv(0, 0, 1, 1);
    }
}
