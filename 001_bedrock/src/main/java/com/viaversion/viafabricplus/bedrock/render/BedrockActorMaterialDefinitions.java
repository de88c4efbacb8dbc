/*
 * Builds an inheritance graph of Bedrock actor material definitions and classifies each named
 * material into one of two supported shader families, entity or pattern, as a Material record. The
 * constructor adds built-in base materials first and then pack documents in order, so a later
 * document replaces an earlier definition of the same name. load reads pack files bottom to top
 * and strips layout keys from native packs, and from server definitions that exactly match a
 * native one. classify resolves a name's parent chain into effective shaders, defines, states and
 * depth function, tests them against each family's allowed sets and caches the result; material
 * and heldItemMaterial then filter that result for their use.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * Resolves Bedrock actor material documents into the supported material families.
 */
public final class BedrockActorMaterialDefinitions {
    /**
     * Maps a material name, without its parent suffix, to its parent and its own fields; a later
     * add of the same name overwrites the earlier entry.
     */
    private final Map<String, Definition> definitions = new HashMap<>();
    /**
     * Per-name classification cache, filled lazily by classify; empty results are cached too, so
     * an unsupported name is resolved only once. Nothing clears it, and definitions is only
     * written during construction.
     */
    private final Map<String, Optional<Material>> resolved = new HashMap<>();

    private BedrockActorMaterialDefinitions(final List<JsonObject> documents) {
        // Built-in bases go in first so pack documents can inherit from them or replace them by
        // name. For example entity_alphatest chains to entity_nocull and then entity, giving the
        // entity shader pair, defines USE_OVERLAY and ALPHA_TEST, and state DisableCulling.
        this.add(JsonParser.parseString("""
                {"materials":{
                    "pattern":{"vertexShader":"shaders/pattern.vertex","fragmentShader":"shaders/pattern.fragment",
                        "defines":["ENABLE_FOG","ENABLE_LIGHT"]},
                    "pattern_glint:pattern":{"+defines":["GLINT"]},
                    "entity":{"vertexShader":"shaders/entity.vertex","fragmentShader":"shaders/entity.fragment",
                        "defines":["USE_OVERLAY"]},
                    "entity_nocull:entity":{"+states":["DisableCulling"]},
                    "entity_alphatest:entity_nocull":{"+defines":["ALPHA_TEST"]},
                    "entity_alphatest_one_sided:entity":{"+defines":["ALPHA_TEST"]},
                    "entity_glint:entity":{"+defines":["GLINT"]},
                    "entity_alphatest_glint:entity_alphatest":{"+defines":["GLINT"]},
                    "entity_alphatest_glint_item:entity_alphatest":{"+defines":["GLINT"]},
                    "entity_multitexture_masked:entity_alphatest":{"+defines":["MASKED_MULTITEXTURE"]},
                    "entity_emissive:entity":{"+defines":["USE_EMISSIVE"]},
                    "entity_emissive_alpha:entity_nocull":{"+defines":["ALPHA_TEST","USE_EMISSIVE"]},
                    "entity_emissive_alpha_one_sided:entity":{"+defines":["ALPHA_TEST","USE_EMISSIVE"]}
                }}
                """).getAsJsonObject());
        documents.forEach(this::add);
    }

    /**
     * Collects every .material file under materials/ in each pack, bottom of the stack first, so
     * definitions from higher packs overwrite lower ones when the constructor adds them in list
     * order. A file that throws while being read or rewritten is logged and skipped, and the other
     * files still load.
     */
    public static BedrockActorMaterialDefinitions load(final ResourcePackStorage packs) {
        final List<JsonObject> documents = new ArrayList<>();
        // Raw native material entries keyed by their full key, including any :parent suffix; a
        // server definition is compared only against native entries from packs visited before it.
        final Map<String, JsonElement> nativeSources = new HashMap<>();
        for (final ResourcePack pack : packs.getPackStackBottomToTop()) {
            for (final String path : pack.content().getFilesDeep("materials/", ".material")) {
                try {
                    final JsonObject document = pack.content().getJson(path);
                    if (packs.isServerPack(pack)) {
                        documents.add(serverDefinitions(document, nativeSources));
                    } else {
                        if (document.get("materials") instanceof final JsonObject materials) {
                            // These copies keep the layout keys, because nativeDefinitions strips
                            // a copy and not the document itself, so a server entry matches only
                            // if it repeats the native entry including those keys.
                            materials.asMap().forEach((identifier, material) -> nativeSources.put(
                                identifier,
                                material.deepCopy()
                            ));
                        }
                        documents.add(nativeDefinitions(document));
                    }
                } catch (final RuntimeException invalid) {
                    ViaFabricPlusBedrock.impl().logger().warn(
                        "Could not parse actor material definitions {}",
                        path,
                        invalid
                    );
                }
            }
        }
        return read(documents);
    }

    /**
     * Builds definitions straight from prepared documents; the built-in bases are still added
     * before them.
     */
    public static BedrockActorMaterialDefinitions read(final List<JsonObject> documents) {
        return new BedrockActorMaterialDefinitions(documents);
    }

    /** Native documents still carry vertex layouts, variants, VR shaders and sampler states, which are stripped. */
    public static JsonObject nativeDefinitions(final JsonObject document) {
        // Works on a deep copy, so the caller's document keeps its layout keys. Removing them
        // matters because resolve marks a definition with any key outside its modeled set
        // unverified, and classify rejects unverified materials.
        final JsonObject compiled = document.deepCopy();
        final JsonElement materials = compiled.get("materials");
        // A document without a materials object comes back as an unchanged copy; add ignores it as
        // well.
        if (materials == null || !materials.isJsonObject()) {
            return compiled;
        }
        for (final JsonElement definition : materials.getAsJsonObject().asMap().values()) {
            // Non-object entries stay as they are; add skips them.
            if (definition.isJsonObject()) {
                stripNativeLayout(definition.getAsJsonObject());
            }
        }
        return compiled;
    }

    /**
     * Strips layout keys only from server entries that are structurally equal to a native entry
     * under the same full key. Any other server entry keeps its layout keys and so resolves
     * unverified unless it had none.
     */
    static JsonObject serverDefinitions(final JsonObject document, final Map<String, JsonElement> nativeSources) {
        final JsonObject result = document.deepCopy();
        if (!(result.get("materials") instanceof final JsonObject materials)) {
            return result;
        }
        for (final Map.Entry<String, JsonElement> entry : materials.entrySet()) {
            // A server definition identical to a native one under the same key is stripped like the native one.
            if (entry.getValue().isJsonObject()
                && (entry.getValue().equals(nativeSources.get(entry.getKey())))) {
                stripNativeLayout(entry.getValue().getAsJsonObject());
            }
        }
        return result;
    }

    private static void stripNativeLayout(final JsonObject definition) {
        // Removes the plain, additive and subtractive vertex and sampler keys plus variants and
        // vrGeometryShader; none of these are among the keys resolve accepts.
        for (final String field : List.of(
            "vertexFields", "+vertexFields", "-vertexFields",
            "variants", "vrGeometryShader",
            "samplerStates", "+samplerStates", "-samplerStates"
        )) {
            definition.remove(field);
        }
    }

    /**
     * Without a tint, color-masked materials are filtered out along with pattern and glint ones.
     */
    public Optional<Material> material(final String name) {
        return this.material(name, null);
    }

    /**
     * Pattern and glint families never qualify here; color-masked families qualify only when a tint is given.
     */
    public Optional<Material> material(final String name, final BedrockActorTint tint) {
        // Filters the shared cached classification, so one name can pass here and fail
        // heldItemMaterial or the reverse; pattern_glint, for example, classifies as a pattern
        // glint material that heldItemMaterial returns and this method rejects.
        return this.classify(name).filter(material -> !material.pattern()
            && !material.glint()
            && (!material.colorMask() || tint != null));
    }

    /** Held items accept every family except color-masked ones. */
    public Optional<Material> heldItemMaterial(final String name) {
        return this.classify(name).filter(material -> !material.colorMask());
    }

    /**
     * Undefined names return empty without being cached. Otherwise the chain is resolved once and
     * tested first against the pattern family, then the entity family; a material fitting neither,
     * or whose depth cannot be modeled, caches empty.
     */
    private Optional<Material> classify(final String name) {
        if (!this.definitions.containsKey(name)) {
            return Optional.empty();
        }
        return this.resolved.computeIfAbsent(name, identifier -> {
            final Effective effective = this.resolve(identifier, new HashSet<>());
            // A failed resolution is treated as having no defines here; the null checks below then
            // reject it.
            final Set<String> shaderDefines = new HashSet<>(effective == null ? Set.of() : effective.defines);
            // These defines do not change the shader family.
            shaderDefines.remove("USE_UV_ANIM");
            shaderDefines.removeAll(Set.of("USE_MASK", "Blending"));
            // Pattern family: verified fields, the pattern shader pair, both ENABLE_FOG and
            // ENABLE_LIGHT, GLINT as the only other counted define, and no render state beyond the
            // four listed.
            if (effective != null
                && effective.verifiedFields()
                && "shaders/pattern.vertex".equals(effective.vertexShader)
                && "shaders/pattern.fragment".equals(effective.fragmentShader)
                && shaderDefines.containsAll(Set.of("ENABLE_FOG", "ENABLE_LIGHT"))
                && Set.of("ENABLE_FOG", "ENABLE_LIGHT", "GLINT").containsAll(shaderDefines)
                && Set.of("DisableCulling", "DisableDepthTest", "DisableDepthWrite", "DisableAlphaWrite")
                    .containsAll(effective.states)) {
                // uvAnimation stays false even when USE_UV_ANIM is set, because the Material
                // constructor refuses it for pattern materials. If the depth cannot be read, the
                // result is empty and the entity family is not tried.
                return BedrockActorDepth.read(effective.depthFunction, effective.states)
                    .map(resolvedDepth -> new Material(
                        false,
                        !effective.states.contains("DisableCulling"),
                        false,
                        false,
                        false,
                        effective.defines.contains("GLINT"),
                        resolvedDepth,
                        false,
                        !effective.states.contains("DisableAlphaWrite"),
                        true
                    ));
            }
            // Entity family: verified fields, the entity shader pair, USE_OVERLAY present, no
            // counted define outside the listed six, and no render state beyond the four listed.
            if (effective == null
                || !effective.verifiedFields()
                || !"shaders/entity.vertex".equals(effective.vertexShader)
                || !"shaders/entity.fragment".equals(effective.fragmentShader)
                || !shaderDefines.contains("USE_OVERLAY")
                || !Set.of(
                    "USE_OVERLAY", "ALPHA_TEST", "USE_EMISSIVE", "MASKED_MULTITEXTURE",
                    "GLINT", "USE_COLOR_MASK")
                    .containsAll(shaderDefines)
                || !Set.of("DisableCulling", "DisableDepthTest", "DisableDepthWrite", "DisableAlphaWrite")
                    .containsAll(effective.states)) {
                return Optional.empty();
            }
            final Optional<BedrockActorDepth> depth = BedrockActorDepth.read(effective.depthFunction, effective.states);
            // Emissive materials need a repeatable depth, the same rule the Material constructor
            // enforces.
            if (depth.isEmpty()
                || effective.defines.contains("USE_EMISSIVE") && !depth.get().repeatable()) {
                return Optional.empty();
            }
            final boolean masked = effective.defines.contains("MASKED_MULTITEXTURE");
            final boolean glint = effective.defines.contains("GLINT");
            final boolean colorMask = effective.defines.contains("USE_COLOR_MASK");
            // Combinations that Material does not support are rejected here.
            if ((colorMask && (masked || glint || effective.defines.contains("USE_EMISSIVE")))
                || (glint && (masked || effective.defines.contains("USE_EMISSIVE")))
                || (masked && (!effective.defines.contains("ALPHA_TEST")
                    || effective.defines.contains("USE_EMISSIVE")))) {
                return Optional.empty();
            }
            // Example: entity_emissive_alpha resolves to DisableCulling with USE_OVERLAY,
            // ALPHA_TEST and USE_EMISSIVE, giving an alpha-tested, unculled, emissive material if
            // its depth is repeatable.
            return Optional.of(new Material(
                effective.defines.contains("ALPHA_TEST"),
                !effective.states.contains("DisableCulling"),
                effective.defines.contains("USE_EMISSIVE"),
                effective.defines.contains("USE_UV_ANIM"),
                masked,
                glint,
                depth.get(),
                colorMask,
                !effective.states.contains("DisableAlphaWrite")
            ));
        });
    }

    /**
     * Registers each object-valued entry of the document's materials object; other entries, and
     * documents without that object, are ignored. Fields are deep-copied so later edits to the
     * document do not reach stored definitions.
     */
    private void add(final JsonObject document) {
        final JsonElement materialElement = document.get("materials");
        if (materialElement == null || !materialElement.isJsonObject()) {
            return;
        }
        final JsonObject materials = materialElement.getAsJsonObject();
        for (final Map.Entry<String, JsonElement> entry : materials.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            // The key splits at its first colon: entity_nocull:entity gives name entity_nocull and
            // parent entity, a:b:c gives name a and parent b:c, and a key with no colon has no
            // parent.
            final int separator = entry.getKey().indexOf(':');
            final String name = separator < 0 ? entry.getKey() : entry.getKey().substring(0, separator);
            final String parent = separator < 0 ? null : entry.getKey().substring(separator + 1);
            definitions.put(name, new Definition(parent, entry.getValue().getAsJsonObject().deepCopy()));
        }
    }

    /**
     * Resolves the parent chain first, then lays this definition's own fields over it. Returns
     * null for an unknown name, a cycle, a chain of 128 or more ancestors, or malformed field
     * values, and that null propagates to every descendant.
     */
    private Effective resolve(final String name, final Set<String> ancestors) {
        final Definition definition = definitions.get(name);
        // ancestors holds the names on the chain being walked; finding the name already there
        // means a cycle, as with a:b alongside b:a.
        if (definition == null || ancestors.size() >= 128 || !ancestors.add(name)) {
            return null;
        }
        // A root starts from no shaders, depth function LessEqual, empty defines and states, and
        // verified fields.
        final Effective parent = definition.parent == null
            ? new Effective(null, null, "LessEqual", Set.of(), Set.of(), true)
            // A broken inheritance chain only invalidates the materials that depend on it.
            : this.resolve(definition.parent, ancestors);
        // The name leaves the set once its parent is resolved, so ancestors holds only the current
        // chain.
        ancestors.remove(name);
        if (parent == null) {
            return null;
        }
        final JsonObject fields = definition.fields;
        try {
            // Any key outside the modeled set marks the definition unverified.
            boolean verified = parent.verifiedFields();
            // Unverified carries down from the parent, so a child with only modeled keys still
            // fails if an ancestor did; msaaSupport is accepted but not read anywhere else.
            for (final String key : fields.keySet()) {
                if (!Set.of(
                    "vertexShader", "fragmentShader", "defines", "+defines", "-defines",
                    "states", "+states", "-states", "msaaSupport", "depthFunc"
                ).contains(key)) {
                    verified = false;
                }
            }
            // Each field present in the definition overrides the parent's value; string and flags
            // throw on malformed values, which the catch below turns into null.
            return new Effective(
                string(fields, "vertexShader", parent.vertexShader),
                string(fields, "fragmentShader", parent.fragmentShader),
                string(fields, "depthFunc", parent.depthFunction),
                flags(fields, "defines", parent.defines),
                flags(fields, "states", parent.states),
                verified
            );
        } catch (final RuntimeException invalid) {
            return null;
        }
    }

    /**
     * A missing key inherits; a present key must be a JSON string, so a JSON null or a number
     * throws instead of inheriting.
     */
    private static String string(final JsonObject fields, final String key, final String inherited) {
        if (!fields.has(key)) {
            return inherited;
        }
        final JsonElement value = fields.get(key);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            return value.getAsString();
        }
        throw new IllegalArgumentException("Invalid actor material string field");
    }

    /**
     * A plain key replaces the inherited set, then the minus key removes and the plus key adds, in
     * that order. Example: inherited USE_OVERLAY with -defines USE_OVERLAY and +defines
     * ALPHA_TEST, USE_OVERLAY gives ALPHA_TEST and USE_OVERLAY, since adding runs last. The
     * returned set is immutable.
     */
    private static Set<String> flags(final JsonObject fields, final String key, final Set<String> inherited) {
        final Set<String> result = new HashSet<>(fields.has(key) ? strings(fields.get(key)) : inherited);
        if (fields.has("-" + key)) {
            result.removeAll(strings(fields.get("-" + key)));
        }
        if (fields.has("+" + key)) {
            result.addAll(strings(fields.get("+" + key)));
        }
        return Set.copyOf(result);
    }

    /**
     * Collects the array's strings into a set, so duplicates collapse; a value that is not a JSON
     * array throws.
     */
    private static Set<String> strings(final JsonElement array) {
        final Set<String> result = new HashSet<>();
        for (final JsonElement value : array.getAsJsonArray()) {
            result.add(value.getAsString());
        }
        return result;
    }

    /**
     * A supported actor material family.
     *
     * @param depth the modeled depth test and write mask.
     * @param colorMask whether the material uses {@code USE_COLOR_MASK}.
     * @param alphaWrite {@code false} when the material sets {@code DisableAlphaWrite}.
     * @param pattern whether the material belongs to the pattern shader family.
     */
    public record Material(boolean alphaTest, boolean cull, boolean emissive, boolean uvAnimation,
                           boolean masked, boolean glint, BedrockActorDepth depth, boolean colorMask,
                           boolean alphaWrite, boolean pattern) {
        /**
         * Alpha-tested, unculled, with default depth, plus the shorter constructors' defaults: no
         * color mask, alpha write on, not a pattern.
         */
        public static final Material CUTOUT = new Material(true, false, false, false, false, false, BedrockActorDepth.DEFAULT);

        /**
         * The shorter constructors chain down, defaulting colorMask to false, alphaWrite to true
         * and pattern to false.
         */
        public Material(final boolean alphaTest, final boolean cull, final boolean emissive, final boolean uvAnimation,
                        final boolean masked, final boolean glint, final BedrockActorDepth depth) {
            this(alphaTest, cull, emissive, uvAnimation, masked, glint, depth, false, true);
        }

        public Material(final boolean alphaTest, final boolean cull, final boolean emissive, final boolean uvAnimation,
                        final boolean masked, final boolean glint, final BedrockActorDepth depth,
                        final boolean colorMask) {
            this(alphaTest, cull, emissive, uvAnimation, masked, glint, depth, colorMask, true);
        }

        public Material(final boolean alphaTest, final boolean cull, final boolean emissive, final boolean uvAnimation,
                        final boolean masked, final boolean glint, final BedrockActorDepth depth,
                        final boolean colorMask, final boolean alphaWrite) {
            this(alphaTest, cull, emissive, uvAnimation, masked, glint, depth, colorMask, alphaWrite, false);
        }

        /**
         * Rejects feature combinations outside the modeled families; classify screens the same
         * combinations before constructing, so its results never reach these throws.
         */
        public Material {
            Objects.requireNonNull(depth);
            if (pattern && (alphaTest || emissive || masked || colorMask || uvAnimation)) {
                throw new IllegalArgumentException("Unsupported native pattern material family");
            }
            if (colorMask && (emissive || masked || glint)) {
                throw new IllegalArgumentException("Unsupported native tint material family");
            }
            if (emissive && !depth.repeatable()) {
                throw new IllegalArgumentException("Unsupported split-emission depth predicate");
            }
            if (glint && (emissive || masked)) {
                throw new IllegalArgumentException("Unsupported native glint material family");
            }
            if (masked && (!alphaTest || emissive)) {
                throw new IllegalArgumentException("Unsupported masked material family");
            }
        }

        /**
         * Pattern draws use three textures, masked or glint materials two, all others one; pattern
         * is checked first, so a pattern glint material counts three.
         */
        public int textureCount() {
            return this.pattern ? 3 : this.masked || this.glint ? 2 : 1;
        }

        /**
         * Clearing emission cannot break any constructor rule, because each rule forbids emissive
         * and none requires it.
         */
        public Material withoutEmission() {
            return new Material(
                this.alphaTest,
                this.cull,
                false,
                this.uvAnimation,
                this.masked,
                this.glint,
                this.depth,
                this.colorMask,
                this.alphaWrite,
                this.pattern
            );
        }
    }

    /**
     * parent is null for a root definition; fields hold only this definition's own JSON, not
     * merged with its ancestors.
     */
    private record Definition(String parent, JsonObject fields) {}

    /**
     * The merged result of a whole chain; verifiedFields is false once any definition in the chain
     * has an unmodeled key.
     */
    private record Effective(String vertexShader, String fragmentShader, String depthFunction,
                             Set<String> defines, Set<String> states, boolean verifiedFields) {}
}
