/*
 * Builds a layered view over Bedrock resource packs and answers lookups for models, textures,
 * sounds, particles, materials, translations, animation-style definitions and client entities. A
 * root library is read from "library/<pack>/..." entries and ordered by PACK_ORDER. forVersion
 * derives cached views holding only the vanilla layers up to a requested game version, and
 * withServerPacks stacks server packs on top. Models, sound events, translations and level sounds
 * are parsed eagerly in the constructor. Resource pack conversion, actor layers, materials, JSON
 * documents and definitions are built on first use and memoised. Plain file lookups search from
 * the top pack down, while merging lookups walk bottom to top and let later packs replace earlier
 * entries.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.common.base.Ascii;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorMaterialDefinitions;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntUnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.random.RandomGenerator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.SoundTranslations;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

// Layered vanilla and server resource packs; later packs override earlier ones.
final class BedrockResourceLibrary {
    /**
     * Selects the built-in vanilla view for the stack's base game version, then stacks only the
     * packs the storage marks as server packs, bottom to top, each layer contributing its resource
     * file map.
     */
    static BedrockResourceLibrary serverActors(BedrockResourceLibrary builtin, ResourcePackStorage stack) throws IOException {
        return withServerPacks(builtin == null ? null : builtin.forVersion(stack.getBaseGameVersion()), NativeActorLibrary.resources(stack.getPackStackBottomToTop(), stack::isServerPack).stream().map(NativeActorLibrary.Layer::resources).toList());
    }

    /**
     * Upper bound on cached per-version views kept by the root library; the least recently used
     * view is dropped when a fifth is requested.
     */
    private static final int MAX_VERSION_VIEWS = 4;
    /**
     * Accepts "vanilla_<major>.<minor>" with an optional patch, and forbids leading zeros so each
     * version has a single spelling.
     */
    private static final Pattern VERSION_PACK = Pattern.compile("vanilla_(0|[1-9][0-9]*)\\.(0|[1-9][0-9]*)(?:\\.(0|[1-9][0-9]*))?");
    /**
     * An optional lowercase namespace with a colon, then "geometry." and up to 128 name
     * characters, as in "geometry.humanoid".
     */
    private static final Pattern MODEL_IDENTIFIER = Pattern.compile("(?:[a-z0-9_.-]{1,64}:)?geometry\\.[a-zA-Z0-9_.'-]{1,128}");

    private final BaseGameVersion baseGameVersion;
    /**
     * Root library that owns the version cache; a root points at itself, and a derived version
     * view points at the root it came from.
     */
    private final BedrockResourceLibrary vanillaSource;
    /**
     * Access-ordered map, so iteration starts at the least recently used entry, which is the one
     * evicted in forVersion.
     */
    private final Map<BaseGameVersion, BedrockResourceLibrary> versions = new LinkedHashMap<>(MAX_VERSION_VIEWS, 0.75F, true);
    private final List<Pack> packs;
    /**
     * Library whose packs form the prefix of this one's packs; the constructor and definitions
     * only reparse packs beyond that prefix.
     */
    private final BedrockResourceLibrary inherited;
    /**
     * Memoised results of definitions(directory, root), filled under the instance lock.
     */
    private final Map<DefinitionKey, Map<String, Definition>> definitions = new HashMap<>();
    /**
     * Parsed JSON cache keyed by the identity of a pack's own byte array, so equal content passed
     * from elsewhere still reuses the entry.
     */
    private final Map<byte[], JsonObject> documents = new IdentityHashMap<>();
    private List<ResourcePack> resourcePacks;
    private List<NativeActorLibrary.Layer> actorLayers;
    /**
     * Model identifier to its distinct documents taken from the topmost pack that defines it; more
     * than one entry makes model() fail.
     */
    private final Map<String, List<JsonObject>> models;
    private final Map<String, BedrockSoundEvent> sounds;
    private final SoundTranslations translations;
    private final Map<String, BedrockLevelSounds.Configured> levelSounds;
    private BedrockActorMaterialDefinitions materials;

    private BedrockResourceLibrary(final List<Pack> packs) throws IOException {
        this(packs, null);
    }

    private BedrockResourceLibrary(final List<Pack> packs, final BedrockResourceLibrary inherited) throws IOException {
        this(packs, inherited, inherited == null ? BaseGameVersion.CURRENT : inherited.baseGameVersion, inherited == null ? null : inherited.vanillaSource);
    }

    /**
     * Every other constructor ends here: a null vanillaSource makes this instance its own root.
     * When inherited is set, packs must begin with inherited.packs, because the loops skip that
     * many packs and copy the inherited results instead.
     */
    private BedrockResourceLibrary(final List<Pack> packs, final BedrockResourceLibrary inherited, final BaseGameVersion baseGameVersion, final BedrockResourceLibrary vanillaSource) throws IOException {
        this.baseGameVersion = baseGameVersion;
        this.vanillaSource = vanillaSource == null ? this : vanillaSource;
        this.packs = List.copyOf(packs);
        this.inherited = inherited;
        final Map<String, List<JsonObject>> models = new LinkedHashMap<>();
        if (inherited != null) models.putAll(inherited.models);
        // A pack's models go into a local map first, so a later pack replaces an identifier's
        // whole variant list rather than adding to it, while distinct documents inside one pack
        // accumulate.
        for (int index = inherited == null ? 0 : inherited.packs.size(); index < packs.size(); index++) {
            final Pack pack = packs.get(index);
            final Map<String, List<JsonObject>> local = new LinkedHashMap<>();
            for (final Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                if (!entry.getKey().startsWith("models/") || !entry.getKey().endsWith(".json")) continue;
                final JsonObject document = json(entry.getValue());
                // Newer geometry files hold an array; each element becomes its own single-geometry
                // document carrying only the source format_version.
                if (document.has("minecraft:geometry")) {
                    for (final JsonElement element : document.getAsJsonArray("minecraft:geometry")) {
                        final String identifier = element.getAsJsonObject().getAsJsonObject("description").get("identifier").getAsString();
                        final JsonArray geometries = new JsonArray();
                        geometries.add(element.deepCopy());
                        final JsonObject selected = format(document);
                        selected.add("minecraft:geometry", geometries);
                        addModel(local, identifier, selected);
                    }
                    continue;
                }
                // Older files keep each geometry as a top-level key such as
                // "geometry.a:geometry.b"; the part before the first colon, "geometry.a", becomes
                // the identifier.
                for (final Map.Entry<String, JsonElement> definition : document.entrySet()) {
                    if (!definition.getKey().startsWith("geometry.")) continue;
                    final JsonObject selected = format(document);
                    selected.add(definition.getKey(), definition.getValue().deepCopy());
                    addModel(local, definition.getKey().split(":", -1)[0], selected);
                }
            }
            models.putAll(local);
        }
        // Freezes each variant list and the map so that readers outside the constructor cannot
        // change them.
        models.replaceAll((id, variants) -> List.copyOf(variants));
        this.models = Map.copyOf(models);
        // Sound events are reparsed from every pack, inherited ones included, with later packs
        // replacing earlier events of the same name.
        sounds = readSounds();
        final List<Map<String, byte[]>> languagePacks = packs.subList(inherited == null ? 0 : inherited.packs.size(), packs.size())
            .stream()
            .map(pack -> pack.files)
            .toList();
        // Only the packs added beyond the inherited prefix are passed as language overrides; a
        // root library builds its translations from all of its packs.
        translations = inherited == null ? new SoundTranslations(languagePacks) : inherited.translations.withOverrides(languagePacks);
        final Map<String, BedrockLevelSounds.Configured> soundEntries = new LinkedHashMap<>();
        // Level sound entries merge over all packs in order, and the 4096 limit is checked after
        // each pack is added.
        for (final Pack pack : this.packs) {
            final byte[] soundBytes = pack.files.get("sounds.json");
            if (soundBytes != null) soundEntries.putAll(BedrockLevelSounds.read(json(soundBytes)));
            if (soundEntries.size() > 4096) throw new IOException("Too many configured level sounds");
        }
        levelSounds = Map.copyOf(soundEntries);
    }

    /**
     * Groups "library/<pack>/<path>" entries by pack name, with each path relative to its pack.
     * Any name that packName rejects, or an entry sitting directly under "library/", fails the
     * whole read.
     */
    static BedrockResourceLibrary read(final Map<String, byte[]> contents) throws IOException {
        try {
            final Map<String, Map<String, byte[]>> groups = new LinkedHashMap<>();
            for (final Map.Entry<String, byte[]> entry : contents.entrySet()) {
                if (!entry.getKey().startsWith("library/")) continue;
                BedrockBuiltinAssets.validPath(entry.getKey());
                final String relative = entry.getKey().substring("library/".length());
                final int slash = relative.indexOf('/');
                if (slash < 0 || !packName(relative.substring(0, slash))) throw new IOException("Invalid vanilla resource pack");
                groups.computeIfAbsent(relative.substring(0, slash), ignored -> new LinkedHashMap<>()).put(relative.substring(slash + 1), entry.getValue());
            }
            final List<Pack> resources = new ArrayList<>();
            // After sorting, two adjacent names that compare equal, such as "vanilla_1.20" and
            // "vanilla_1.20.0", would leave the layer order undefined, so they are rejected.
            for (final String name : groups.keySet().stream().sorted(PACK_ORDER).toList()) {
                if (!resources.isEmpty() && PACK_ORDER.compare(resources.getLast().name, name) == 0) throw new IOException("Ambiguous vanilla overlay version");
                resources.add(new Pack(name, Collections.unmodifiableMap(groups.get(name))));
            }
            return new BedrockResourceLibrary(resources);
        } catch (final RuntimeException e) {
            throw new IOException("Invalid vanilla resource library", e);
        }
    }

    BaseGameVersion baseGameVersion() {
        return baseGameVersion;
    }

    /**
     * A root library with no packs that still reports the given base game version.
     */
    static BedrockResourceLibrary empty(final BaseGameVersion baseGameVersion) throws IOException {
        return new BedrockResourceLibrary(List.of(), null, baseGameVersion, null);
    }

    /**
     * Only a root or one of its version views may be asked; after server packs are stacked, the
     * request is refused. A view forwards the call to its root, so all views share one cache, and
     * a version equal to the root's is answered by the root itself.
     */
    synchronized BedrockResourceLibrary forVersion(final BaseGameVersion requested) throws IOException {
        if (inherited != null) throw new IllegalStateException("Select vanilla resources before server overrides");
        if (vanillaSource != this) return vanillaSource.forVersion(requested);
        if (baseGameVersion.equals(requested)) return this;
        final BedrockResourceLibrary cached = versions.get(requested);
        if (cached != null) return cached;
        // Keeps the packs whose vanilla layer version compares at or below the requested one, and
        // records the root as the view's vanilla source.
        final BedrockResourceLibrary library = new BedrockResourceLibrary(packs.stream().filter(pack -> BaseGameVersion.vanillaLayer(pack.name).compareTo(requested) <= 0).toList(), null, requested, this);
        if (versions.size() == MAX_VERSION_VIEWS) versions.remove(versions.keySet().iterator().next());
        versions.put(requested, library);
        return library;
    }

    /**
     * Server packs are named "0", "1", ... by position. packName rejects these names, so they get
     * no engine version in resourcePacks and no native material conversion.
     */
    static BedrockResourceLibrary withServerPacks(final BedrockResourceLibrary builtin, final List<Map<String, byte[]>> serverPacks) throws IOException {
        final List<Pack> packs = new ArrayList<>();
        if (builtin != null) packs.addAll(builtin.packs);
        for (int index = 0; index < serverPacks.size(); index++) {
            packs.add(new Pack(Integer.toString(index), serverPacks.get(index)));
        }
        return new BedrockResourceLibrary(packs, builtin);
    }

    /**
     * The regex caps nothing by length, so each captured number is parsed to reject values beyond
     * int range, such as "vanilla_99999999999.0".
     */
    static boolean packName(final String id) {
        if (id.equals("vanilla") || id.equals("vanilla_base")) return true;
        final Matcher matcher = VERSION_PACK.matcher(id);
        if (!matcher.matches()) return false;
        try {
            for (int group = 1; group <= 3; group++) {
                if (matcher.group(group) != null) Integer.parseInt(matcher.group(group));
            }
            return true;
        } catch (final NumberFormatException ignored) {
            return false;
        }
    }

    /**
     * Orders "vanilla" first, then "vanilla_base", then versioned packs by numeric major, minor
     * and patch, with a missing patch counting as zero. For example, "vanilla_1.9" sorts before
     * "vanilla_1.16" because 9 < 16, even though the text comparison would put it after.
     */
    private static final Comparator<String> PACK_ORDER = (left, right) -> {
        final int leftClass = rank(left);
        final int rightClass = rank(right);
        if (leftClass != rightClass) return Integer.compare(leftClass, rightClass);
        if (leftClass < 2) return 0;
        final String[] leftVersion = left.substring("vanilla_".length()).split("\\.");
        final String[] rightVersion = right.substring("vanilla_".length()).split("\\.");
        for (int i = 0; i < 3; i++) {
            final int l = i < leftVersion.length ? Integer.parseInt(leftVersion[i]) : 0;
            final int r = i < rightVersion.length ? Integer.parseInt(rightVersion[i]) : 0;
            final int comparison = Integer.compare(l, r);
            if (comparison != 0) return comparison;
        }
        return 0;
    };

    private static int rank(final String id) {
        return id.equals("vanilla") ? 0 : (id.equals("vanilla_base") ? 1 : 2);
    }

    List<String> packNames() {
        return packs.stream().map(pack -> pack.name).toList();
    }

    /**
     * Converts each pack once into an in-memory resource pack holding only the file kinds listed
     * below, and caches the list.
     */
    synchronized List<ResourcePack> resourcePacks() {
        if (resourcePacks != null) return resourcePacks;
        final List<ResourcePack> converted = new ArrayList<>();
        for (final Pack pack : packs) {
            final InMemoryContent selected = new InMemoryContent();
            for (final Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                final String path = entry.getKey();
                // A texture JSON is kept only beside an image with the same stem:
                // "textures/a.json" loses its last four characters, "json", and the pack is
                // checked for "textures/a.png", ".jpg" or ".tga".
                if (path.equals("textures/item_texture.json") || path.equals("textures/terrain_texture.json")
                        || path.startsWith("materials/") && path.endsWith(".material")
                        || path.endsWith(".json") && List.of("attachables/", "models/", "animations/", "animation_controllers/", "render_controllers/").stream().anyMatch(path::startsWith)
                        || path.startsWith("ui/") && path.endsWith(".json")
                        || path.startsWith("font/") && (path.endsWith(".ttf") || path.endsWith(".png") || path.endsWith(".json"))
                        || path.startsWith("textures/") && (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".tga")
                        || path.endsWith(".json") && Stream.of("png", "jpg", "tga").anyMatch(extension -> pack.files.containsKey(path.substring(0, path.length() - 4) + extension)))
                ) selected.put(path, entry.getValue());
            }
            // Packs with nothing selected get no converted pack at all, so the result can have
            // fewer entries than packs.
            if (selected.size() == 0) continue;
            final JsonObject manifest = new JsonObject();
            final JsonObject header = new JsonObject();
            manifest.addProperty("format_version", 2);
            header.addProperty("name", "Licensed Bedrock resources: " + pack.name);
            // A name-based UUID derived from the pack name stays the same across runs for the same
            // pack.
            header.addProperty("uuid", UUID.nameUUIDFromBytes(("viafabricplus-bedrock/builtin-images/" + pack.name).getBytes(StandardCharsets.UTF_8)).toString());
            final JsonArray release = new JsonArray();
            release.add(1);
            release.add(0);
            release.add(0);
            header.add("version", release);
            // Only vanilla-named packs declare a minimum engine version taken from their layer
            // version; server packs omit it.
            if (packName(pack.name)) {
                final BaseGameVersion layer = BaseGameVersion.vanillaLayer(pack.name);
                final JsonArray minimum = new JsonArray();
                minimum.add(layer.major());
                minimum.add(layer.minor());
                minimum.add(layer.patch());
                header.add("min_engine_version", minimum);
            }
            manifest.add("header", header);
            selected.putString("manifest.json", manifest.toString());
            converted.add(new ResourcePack(selected));
        }
        resourcePacks = List.copyOf(converted);
        return resourcePacks;
    }

    synchronized List<NativeActorLibrary.Layer> actorLayers() throws IOException {
        // Built from the converted packs with no pack marked as a server pack.
        if (actorLayers == null) actorLayers = NativeActorLibrary.resources(resourcePacks(), pack -> false);
        return actorLayers;
    }

    /**
     * Returns the copy from the topmost pack containing the path, or null when no pack has it.
     */
    byte[] file(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            final byte[] value = packs.get(index).files.get(path);
            if (value != null) return value;
        }
        return null;
    }

    /**
     * Starting from the top pack, gathers the exact path and any ".png", ".jpg" or ".tga" variant,
     * then lets the content resolve the short name. The first pack holding any candidate decides
     * the result, and an image outside 1..4096 pixels per side is rejected instead of falling back
     * to a lower pack.
     */
    BufferedImage image(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            final InMemoryContent selected = new InMemoryContent();
            final Map<String, byte[]> files = packs.get(index).files;
            if (files.containsKey(path)) selected.put(path, files.get(path));
            for (final String suffix : List.of(".png", ".jpg", ".tga")) {
                final byte[] value = files.get(path + suffix);
                if (value != null) selected.put(path + suffix, value);
            }
            if (selected.size() == 0) continue;
            final Content.LazyImage image = selected.getShortnameImage(path);
            if (image == null) throw new IOException("Invalid native actor texture " + path);
            final BufferedImage loaded = image.getImage();
            if (loaded == null || loaded.getWidth() < 1 || loaded.getHeight() < 1
                    || loaded.getWidth() > 4096 || loaded.getHeight() > 4096) {
                throw new IOException("Invalid native actor texture dimensions " + path);
            }
            return loaded;
        }
        throw new IOException("Missing native actor texture " + path);
    }

    /**
     * Material files are collected bottom to top; files from vanilla-named packs are passed
     * through the native conversion first. The parsed set is cached after the first call.
     */
    BedrockActorMaterialDefinitions materials() throws IOException {
        if (materials != null) return materials;
        final List<com.viaversion.viaversion.libs.gson.JsonObject> contents = new ArrayList<>();
        for (final Pack pack : packs) {
            for (final Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                if (entry.getKey().startsWith("materials/") && entry.getKey().endsWith(".material")) {
                    final com.viaversion.viaversion.libs.gson.JsonObject material = com.viaversion.viaversion.libs.gson.JsonParser.parseString(new String(entry.getValue(), StandardCharsets.UTF_8)).getAsJsonObject();
                    contents.add(packName(pack.name) ? BedrockActorMaterialDefinitions.nativeDefinitions(material) : material);
                }
            }
        }
        this.materials = BedrockActorMaterialDefinitions.read(contents);
        return this.materials;
    }

    /**
     * Walks packs bottom to top, so the topmost pack defining the identifier wins, and returns
     * null if none does. The 4096 document count runs across all packs, and within one pack
     * duplicate identifiers must parse to equal documents.
     */
    JsonObject particle(final String identifier) throws IOException {
        JsonObject active = null;
        int documents = 0;
        for (final Pack pack : packs) {
            final Map<String, JsonObject> mapped = new LinkedHashMap<>();
            for (final Map.Entry<String, byte[]> entry : pack.files.entrySet()) {
                if (!entry.getKey().startsWith("particles/") || !entry.getKey().endsWith(".json")) continue;
                if (++documents > 4096) throw new IOException("Too many particle definitions");
                final JsonObject item = BedrockParticleDefinition.read(entry.getValue());
                final String id = item.getAsJsonObject("particle_effect").getAsJsonObject("description").get("identifier").getAsString();
                final JsonObject previous = mapped.putIfAbsent(id, item);
                if (previous != null && !previous.equals(item)) throw new IOException("Conflicting particle identifiers");
            }
            if (mapped.containsKey(identifier)) active = mapped.get(identifier);
        }
        return active;
    }

    /**
     * A path already ending in ".png" or ".tga" must match exactly. Any other path gets ".png" and
     * then ".tga" appended, and the first hit from the top pack down is returned.
     */
    byte[] particleTexture(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            final Map<String, byte[]> files = packs.get(index).files;
            if (path.endsWith(".png") || path.endsWith(".tga")) {
                if (files.containsKey(path)) return files.get(path);
            } else for (final String extension : List.of(".png", ".tga")) if (files.containsKey(path + extension)) return files.get(path + extension);
        }
        return null;
    }

    /**
     * A path with an audio extension is looked up as-is. A bare path prefers ".fsb", then ".ogg",
     * then ".wav" within each pack, and a higher pack wins over any extension in a lower one.
     */
    byte[] sound(final String path) throws IOException {
        BedrockBuiltinAssets.validPath(path);
        if (!path.startsWith("sounds/")) throw new IOException("Invalid built-in sound path");
        if (path.endsWith(".fsb") || path.endsWith(".ogg") || path.endsWith(".wav")) return file(path);
        for (int index = packs.size() - 1; index >= 0; index--) {
            final Map<String, byte[]> files = packs.get(index).files;
            for (final String extension : List.of(".fsb", ".ogg", ".wav")) {
                final byte[] value = files.get(path + extension);
                if (value != null) return value;
            }
        }
        return null;
    }

    BedrockSoundEvent soundDefinition(final String identifier) {
        return sounds.get(identifier);
    }

    String translate(final String key, final String language) {
        return translations.translate(key, language);
    }

    /**
     * Returns null if the event is unknown or its selection yields nothing; otherwise the chosen
     * sample's name is resolved through sound() and decoded.
     */
    BedrockBuiltinAssets.Contents.ResolvedSound soundEvent(final String eventName, final IntUnaryOperator random, final float volume, final float pitch, final boolean forceNonpositional) throws IOException {
        final BedrockSoundEvent event = sounds.get(eventName);
        if (event == null) return null;
        final BedrockSoundEvent.Selection selected = event.select(random, volume, pitch, forceNonpositional);
        if (selected == null) return null;
        return new BedrockBuiltinAssets.Contents.ResolvedSound(event, selected, BedrockSoundFile.read(sound(selected.sample().name())));
    }

    /**
     * Maps the event id to a configured name, samples pitch and volume from their ranges, and
     * returns null for unknown ids, empty sound names or a volume that comes out at or below zero.
     */
    LevelSound levelSound(final String eventId, final RandomGenerator random) {
        final String id = BedrockLevelSounds.name(eventId);
        if (id == null) return null;
        final BedrockLevelSounds.Configured configured = levelSounds.get(id);
        if (configured == null || configured.sound().isEmpty()) return null;
        final float pitch = configured.pitch().sample(random);
        final float volume = BedrockLevelSounds.volume(configured.volume().sample(random));
        return volume <= 0.0F ? null : new LevelSound(configured.sound(), volume, pitch);
    }

    record LevelSound(String name, float volume, float pitch) {}

    /**
     * Null for an unknown identifier; an identifier with two distinct documents in its topmost
     * pack fails instead of choosing one.
     */
    JsonObject model(final String identifier) throws IOException {
        final List<JsonObject> variants = models.get(identifier);
        if (variants == null) return null;
        if (variants.size() != 1) throw new IOException("The built-in model name is ambiguous");
        return variants.getFirst();
    }

    /**
     * Caching applies only when the source equals the pack's file at that path, and the pack's
     * array then serves as the key. Any other source is parsed anew on each call.
     */
    synchronized JsonObject document(final String path, final byte[] source) throws IOException {
        for (final Pack pack : packs) {
            final byte[] candidate = pack.files.get(path);
            if (candidate == null || !Arrays.equals(candidate, source)) continue;
            final JsonObject cached = documents.get(candidate);
            if (cached != null) return cached;
            final JsonObject parsed = json(candidate);
            documents.put(candidate, parsed);
            return parsed;
        }
        return json(source);
    }

    synchronized Map<String, Definition> definitions(final String directory, final String root) throws IOException {
        final DefinitionKey key = new DefinitionKey(directory, root);
        final Map<String, Definition> cached = definitions.get(key);
        if (cached != null) return cached;
        try {
            final Map<String, Definition> byId = new LinkedHashMap<>();
            if (inherited != null) byId.putAll(inherited.definitions(directory, root));
            for (int index = inherited == null ? 0 : inherited.packs.size(); index < packs.size(); index++) {
                final Pack pack = packs.get(index);
                final Map<String, Definition> local = new LinkedHashMap<>();
                for (final Map.Entry<String, byte[]> file : pack.files.entrySet()) {
                    if (!file.getKey().startsWith(directory + "/") || !file.getKey().endsWith(".json")) continue;
                    final JsonObject document = document(file.getKey(), file.getValue());
                    final JsonObject definitions = document.getAsJsonObject(root);
                    if (definitions == null) continue;
                    // Files without a format_version are treated as "1.10.0".
                    final String formatVersion = document.has("format_version") ? document.get("format_version").getAsString() : "1.10.0";
                    for (final Map.Entry<String, JsonElement> definition : definitions.entrySet()) {
                        final Definition value = new Definition(definition.getValue().getAsJsonObject(), formatVersion);
                        final String id = root.equals("animations") ? Ascii.toLowerCase(definition.getKey()) : definition.getKey();
                        final Definition previous = local.put(id, value);
                        if (previous != null && !previous.equals(value) && !root.equals("animations"))
                            throw new IOException("Ambiguous resource identifier in " + pack.name);
                    }
                    if (local.size() > 4096) throw new IOException("Too many actor animation resources");
                }
                byId.putAll(local);
                if (byId.size() > 4096) throw new IOException("Too many actor animation resources");
            }
            final Map<String, Definition> result = Map.copyOf(byId);
            definitions.put(key, result);
            return result;
        } catch (final RuntimeException e) {
            throw new IOException("Invalid actor animation resource", e);
        }
    }

    /**
     * Uses the min_engine_version of the topmost pack that has a manifest declaring one, capped at
     * 1.26.60. A manifest of 1.21.0 gives [1, 21, 0], while 1.30.0 gives [1, 26, 60]; with no such
     * manifest the cap itself is used.
     */
    private int[] entityEngineVersion() throws IOException {
        final int[] target = engineVersion(new JsonPrimitive("1.26.60"));
        for (final Pack pack : packs.reversed()) {
            final byte[] manifest = pack.files.get("manifest.json");
            if (manifest == null) continue;
            final JsonObject header = json(manifest).getAsJsonObject("header");
            if (header == null || !header.has("min_engine_version")) continue;
            final int[] actual = engineVersion(header.get("min_engine_version"));
            return Arrays.compare(actual, target) <= 0 ? actual : target;
        }
        return target;
    }

    /**
     * Accepts an array or a dotted string of one to three parts, each with up to nine digits;
     * missing parts stay zero, so "1.19" becomes [1, 19, 0]. A null value means [0, 0, 0].
     */
    private static int[] engineVersion(final JsonElement element) throws IOException {
        if (element == null) return new int[3];
        final String[] parts = element.isJsonArray()
                ? element.getAsJsonArray().asList().stream().map(JsonElement::getAsString).toArray(String[]::new)
                : element.getAsString().split("\\.", -1);
        if (parts.length < 1 || parts.length > 3) throw new IOException("Invalid entity engine version");
        final int[] version = new int[3];
        for (int index = 0; index < parts.length; index++) {
            if (!parts[index].matches("[0-9]{1,9}")) throw new IOException("Invalid entity engine version");
            version[index] = Integer.parseInt(parts[index]);
        }
        return version;
    }

    /**
     * Within each pack, picks the client entity with this identifier that has the highest
     * min_engine_version not above entityEngineVersion(). Across packs, each later pick replaces
     * the body, and its description is merged over the previous result.
     */
    JsonObject entity(final String identifier) throws IOException {
        try {
            JsonObject inherited = null;
            final int[] currentEngineVersion = entityEngineVersion();
            for (final Pack pack : packs) {
                JsonObject selected = null;
                int[] selectedEngineVersion = null;
                boolean ambiguous = false;
                for (final Map.Entry<String, byte[]> file : pack.files.entrySet()) {
                    if (!file.getKey().startsWith("entity/") || !file.getKey().endsWith(".json")) continue;
                    final JsonObject document = json(file.getValue()).getAsJsonObject("minecraft:client_entity");
                    if (document == null || !identifier.equals(document.getAsJsonObject("description").get("identifier").getAsString())) continue;
                    final int[] engineVersion = engineVersion(document.getAsJsonObject("description").get("min_engine_version"));
                    // Versions newer than the engine target are skipped, so a 1.30 entity is
                    // ignored when the target is 1.26.60.
                    if (Arrays.compare(engineVersion, currentEngineVersion) > 0) continue;
                    final int comparison = selectedEngineVersion == null ? 1 : Arrays.compare(engineVersion, selectedEngineVersion);
                    if (comparison < 0) continue;
                    // Equal versions are acceptable only with equal documents; finding a higher
                    // version later clears the flag.
                    if (comparison == 0) {
                        ambiguous |= !selected.equals(document);
                        continue;
                    }
                    selected = document;
                    selectedEngineVersion = engineVersion;
                    ambiguous = false;
                }
                if (ambiguous) throw new IOException("Ambiguous client entity version in " + pack.name);
                if (selected != null) {
                    // The merge helper works on the shaded Gson types, so descriptions cross
                    // between the two Gson libraries as JSON text.
                    final com.viaversion.viaversion.libs.gson.JsonObject base = inherited == null ? null : com.viaversion.viaversion.libs.gson.JsonParser.parseString(inherited.getAsJsonObject("description").toString()).getAsJsonObject();
                    final com.viaversion.viaversion.libs.gson.JsonObject local = com.viaversion.viaversion.libs.gson.JsonParser.parseString(selected.getAsJsonObject("description").toString()).getAsJsonObject();
                    final com.viaversion.viaversion.libs.gson.JsonObject merged = net.draberia.viabedrock.api.resourcepack.definition.EntityDefinitions.mergeDescriptions(base, local);
                    inherited = selected.deepCopy();
                    inherited.add("description", com.google.gson.JsonParser.parseString(merged.toString()));
                }
            }
            // An entity that no pack defines is an error, not a null result.
            if (inherited == null) throw new IOException("The client entity resource is missing: " + identifier);
            return inherited;
        } catch (final RuntimeException e) {
            throw new IOException("Invalid client entity resource", e);
        }
    }

    Map<String, BedrockSoundEvent> soundDefinitions() {
        return sounds;
    }

    /**
     * Catalogs may wrap entries in "sound_definitions" or list them at top level; a top-level
     * "format_version" key is skipped. Non-object entries become empty objects, and later packs
     * replace events of the same name.
     */
    private Map<String, BedrockSoundEvent> readSounds() throws IOException {
        try {
            final Map<String, JsonObject> raw = new LinkedHashMap<>();
            for (final Pack pack : packs) {
                final byte[] bytes = pack.files.get("sounds/sound_definitions.json");
                if (bytes == null) continue;
                final JsonObject catalog = json(bytes);
                final JsonObject definitions = catalog.has("sound_definitions") ? catalog.getAsJsonObject("sound_definitions") : catalog;
                for (final Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
                    if (entry.getKey().equals("format_version")) continue;
                    raw.put(entry.getKey(), entry.getValue().isJsonObject() ? entry.getValue().getAsJsonObject() : new JsonObject());
                }
                if (raw.size() > 4096) throw new IOException("Too many sound definitions");
            }
            final Map<String, BedrockSoundEvent> result = new LinkedHashMap<>();
            // An event that fails to parse is logged and left out, so one bad entry does not
            // discard the catalog.
            for (final Map.Entry<String, JsonObject> entry : raw.entrySet()) {
                try {
                    result.put(entry.getKey(), BedrockSoundEvent.read(entry.getValue()));
                } catch (final IOException invalid) {
                    Logger.getLogger(BedrockResourceLibrary.class.getName()).log(Level.WARNING, "Skipping invalid Bedrock sound event " + entry.getKey(), invalid);
                }
            }
            return Map.copyOf(result);
        } catch (final RuntimeException e) {
            throw new IOException("Invalid sound definition catalog", e);
        }
    }

    /**
     * Starts a fresh document carrying only the source's format_version, copied, so that each
     * split model keeps its version.
     */
    private static JsonObject format(final JsonObject document) {
        final JsonObject result = new JsonObject();
        if (document.has("format_version")) result.add("format_version", document.get("format_version").deepCopy());
        return result;
    }

    /**
     * Rejects identifiers outside MODEL_IDENTIFIER and drops documents equal to one already
     * listed, so repeated identical geometry does not create ambiguity.
     */
    private static void addModel(final Map<String, List<JsonObject>> models, final String identifier, final JsonObject document) throws IOException {
        if (!MODEL_IDENTIFIER.matcher(identifier).matches()) throw new IOException("Invalid built-in model identifier");
        final List<JsonObject> variants = models.computeIfAbsent(identifier, ignored -> new ArrayList<>());
        if (!variants.contains(document)) variants.add(document);
    }

    /**
     * Rejects null and inputs above 8388608 bytes (8 MiB), then requires the UTF-8 text to be a
     * JSON object.
     */
    private static JsonObject json(final byte[] value) throws IOException {
        if (value == null || value.length > 8388608)
            throw new IOException("Missing or oversized vanilla resource");
        try {
            return com.google.gson.JsonParser.parseString(new String(value, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (final RuntimeException e) {
            throw new IOException("Invalid vanilla resource", e);
        }
    }

    /**
     * Cache key for definitions, pairing the directory with the root key.
     */
    private record DefinitionKey(String directory, String root) {
    }

    /**
     * A definition object together with the format_version of the file it came from.
     */
    record Definition(JsonObject value, String formatVersion) {
    }

    /**
     * One layer: its name decides ordering and native treatment, and its files map pack-relative
     * paths to raw bytes.
     */
    private record Pack(String name, Map<String, byte[]> files) {
    }
}
