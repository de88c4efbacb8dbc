/*
 * Builds a merged table of JSON UI control definitions from bundled files and resource pack
 * layers, then expands a requested control into a tree of resolved nodes with variables, bindings,
 * collections, factories, textures, animations and fonts applied. Constructors load layers bottom
 * to top, so later layers overlay earlier ones, and collect textures and fonts alongside the
 * definitions. Inherited templates are built from the definition table on the first lookup and
 * reused afterwards. Each public resolve method creates a Session that holds the per-call state:
 * node count, required and missing definitions, registered controls, sibling scopes and generated
 * collections. The HUD and factory variants first prune the tree to one relevant branch and then
 * expand that branch.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.IntStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.ResourcePackExecutor;
import net.draberia.viabedrock.api.resourcepack.definition.TextFormattingDefinitions;
import net.draberia.viabedrock.api.util.TextUtil;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class JsonUiProgram {

    /**
     * Caps the per-call node counter in hudDecorationBranch and factoryBranch, the number of
     * distinct definitions, the size of a modified array, a control's definition path scope,
     * collection rows and a factory's max_children_size.
     */
    public static final int MAX_NODES = 8192;
    /**
     * Caps how many expand calls a single Session may make, counted across the whole tree rather
     * than per branch.
     */
    public static final int MAX_SCENE_NODES = 32768;
    public static final int MAX_PAYLOAD_BYTES = 1 << 20;
    /**
     * One mebibyte; applies to pack UI files, raw documents loaded with normalization, and each
     * _ui_defs.json list.
     */
    private static final int MAX_FILE_BYTES = 1 << 20;
    /**
     * The bind loop runs at most this many plus one passes, so a control that keeps flipping
     * visibility stops after five evaluations.
     */
    private static final int MAX_VISIBILITY_CHANGES = 4;
    /**
     * Matches a single '#' or '$' identifier such as #title or $item_count; used to find the names
     * an expression depends on.
     */
    private static final Pattern BINDING_REFERENCE = Pattern.compile("[#$][A-Za-z_][A-Za-z0-9_]*");
    /**
     * Loaded from every pack in addition to the bundled paths and the pack's own _ui_defs.json
     * list, so these hosts can be overridden even when a pack does not declare them.
     */
    private static final Set<String> HOST_FILES = Set.of(
            "ui/server_form.json", "ui/chest_screen.json", "ui/redstone_screen.json",
            "ui/inventory_screen.json", "ui/npc_interact_screen.json", "ui/hud_screen.json",
            "ui/ui_common.json", "ui/_global_variables.json"
    );

    /**
     * Maps a qualified identity such as "hud.root_panel" to its merged fields and parent;
     * insertion order is kept because inheritDefinitions walks it in that order.
     */
    private final Map<String, Definition> definitions = new LinkedHashMap<>();
    /**
     * Same shape as definitions but fed only by non-server layers, giving the baseline that HUD
     * decorations are compared against.
     */
    private final Map<String, Definition> nativeDefinitions = new LinkedHashMap<>();
    /**
     * Per file path, each identity's accumulated declaration from that file, so a later layer's
     * copy of the same file can apply array modifications against it.
     */
    private final Map<String, Map<String, JsonObject>> fileDeclarations = new HashMap<>();
    /**
     * Inherited templates, built from definitions on the first template() call and reused for the
     * rest of this object's life.
     */
    private volatile Map<String, JsonObject> templates;
    /**
     * Inherited templates of nativeDefinitions, built on the first nativeTemplate() call.
     */
    private volatile Map<String, JsonObject> nativeTemplates;
    /**
     * Merged contents of every loaded ui/_global_variables.json; each Session starts from a copy
     * of these.
     */
    private final Map<String, JsonElement> globals = new HashMap<>();
    private final Map<String, byte[]> textureFiles = new LinkedHashMap<>();
    private final UiFonts fonts = new UiFonts();
    /**
     * Paths of files that a server layer loaded with a usable namespace.
     */
    private final Set<String> customizedFiles = new HashSet<>();
    /**
     * Remembers each file's namespace so a later copy of the same path without a "namespace" key
     * still loads under it.
     */
    private final Map<String, String> fileNamespaces = new HashMap<>();
    private final UnaryOperator<String> translator;
    /**
     * Derived from globals each time a _global_variables.json is loaded, and used when building
     * text components.
     */
    private final Map<Character, Integer> formattingColors = new HashMap<>();

    /**
     * Takes the pack stack, the server-pack test and the translator from storage; requireNonNull
     * makes a storage without texts fail here instead of during translation.
     */
    public JsonUiProgram(final ResourcePackStorage storage) {
        this(storage.getPackStackBottomToTop(), storage::isServerPack,
                Objects.requireNonNull(storage.getTexts())::translate);
    }

    /**
     * Prepares layers on worker threads but applies them strictly in stack order: the bundled
     * layer first as a non-server layer, then each pack, with at most three layers waiting at a
     * time.
     */
    public JsonUiProgram(final Collection<ResourcePack> bottomToTop, final Predicate<ResourcePack> server,
                         final UnaryOperator<String> translator) {
        this.translator = translator;
        final Map<String, byte[]> builtin = Builtins.FILES;
        // Preparation runs on this dedicated executor, which the finally block stops whether
        // loading succeeds or fails.
        final ResourcePackExecutor workers = new ResourcePackExecutor(2, 3, "ViaBedrock UI Layer Preparation");
        final Deque<PendingLayer> pending = new ArrayDeque<>();
        try {
            // The bundled map serves as UI files, texture source and font source at once.
            pending.add(new PendingLayer(builtin, builtin, builtin, false,
                    workers.submit(() -> UiPreparedLayer.load(builtin, builtin))));
            for (final ResourcePack pack : bottomToTop) {
                // Applying the oldest layer before queueing another keeps at most three prepared
                // layers held in memory and keeps the application order bottom to top.
                if (pending.size() == 3) {
                    finishLayer(pending.removeFirst());
                }
                final Map<String, byte[]> files = new LinkedHashMap<>();
                // Only paths from the bundled list, the host files and the pack's own
                // _ui_defs.json are read; other UI files in the pack are ignored.
                for (final String path : loadedPaths(pack)) {
                    final byte[] bytes = pack.content().get(path);
                    // Missing files and files over 1 MiB are dropped silently.
                    if (bytes != null && bytes.length <= MAX_FILE_BYTES) files.put(path, bytes);
                }
                final Map<String, byte[]> textures = UiTextures.layer(pack.content().getFilesDeep("textures/", ""), pack.content()::get);
                final Map<String, byte[]> fontFiles = new LinkedHashMap<>();
                for (final String path : pack.content().getFilesDeep("font/", "")) {
                    final byte[] bytes = pack.content().get(path);
                    // A pack contributes at most 1024 font files, each at most 16 MiB (1 << 24
                    // bytes) and under a path that passes safePath.
                    if (safePath(path) && bytes != null && bytes.length <= (1 << 24) && fontFiles.size() < 1024) {
                        fontFiles.put(path, bytes);
                    }
                }
                // The server test decides both whether definitions reach nativeDefinitions and
                // which flag the fonts are loaded with.
                pending.add(new PendingLayer(files, textures, fontFiles, server.test(pack),
                        workers.submit(() -> UiPreparedLayer.load(files, textures))));
            }
            while (!pending.isEmpty()) finishLayer(pending.removeFirst());
        } finally {
            workers.stop();
        }
    }

    /**
     * Loads every given layer as a server layer, with no translation and no extra formatting
     * colors.
     */
    public JsonUiProgram(final List<Map<String, byte[]>> layers) {
        this(layers, UnaryOperator.identity(), Map.of());
    }

    /**
     * Native files load first as a non-server layer, so they also fill nativeDefinitions; each
     * accepted layer then loads as a server layer over them.
     */
    public JsonUiProgram(final Map<String, byte[]> nativeFiles, final List<Map<String, byte[]>> acceptedLayers) {
        this(List.of());
        loadFiles(nativeFiles, false);
        UiTextures.load(nativeFiles, textureFiles);
        fonts.load(nativeFiles);
        for (final Map<String, byte[]> files : acceptedLayers) {
            loadFiles(files, true);
            UiTextures.load(files, textureFiles);
            fonts.load(files, false);
        }
    }

    public JsonUiProgram(final List<Map<String, byte[]>> layers, final UnaryOperator<String> translator) {
        this(layers, translator, Map.of());
    }

    /**
     * Every layer is treated as a server layer; the given colors are applied after loading, so
     * they replace any same-named colors derived from _global_variables.json.
     */
    private JsonUiProgram(final List<Map<String, byte[]>> layers, final UnaryOperator<String> translator,
                          final Map<Character, Integer> formattingColors) {
        this.translator = translator;
        for (final Map<String, byte[]> files : layers) {
            loadFiles(files, true);
            UiTextures.load(files, textureFiles);
            fonts.load(files);
        }
        this.formattingColors.putAll(formattingColors);
    }

    /**
     * Clones each byte array so callers cannot change the stored textures, and keeps load order in
     * an unmodifiable map.
     */
    public Map<String, byte[]> textures() {
        final Map<String, byte[]> result = new LinkedHashMap<>();
        textureFiles.forEach((path, bytes) -> result.put(path, bytes.clone()));
        return Collections.unmodifiableMap(result);
    }

    public Map<String, byte[]> bitmapFontResources() {
        return fonts.bitmapResources();
    }

    public Map<String, byte[]> fontResources() {
        return fonts.resources();
    }

    /**
     * True only for files loaded from a server layer whose namespace was usable and whose
     * definitions loaded without an exception; _global_variables.json is never counted.
     */
    public boolean customizes(final String file) {
        return customizedFiles.contains(file);
    }

    JsonElement textComponent(final String text) {
        return TextUtil.textComponentToGson(TextUtil.stringToTextComponent(text, formattingColors));
    }

    String translate(final String key) {
        return translator.apply(key);
    }

    /**
     * Expands a reference with no overrides, scope or grid; a missing template named after '@' in
     * the root reference throws MissingControlException because the root does not go through
     * expandChild.
     */
    public Resolution resolve(final String reference, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject root = session.expand(reference, new JsonObject(), session.initial, null, null, 0);
        // Adds a native hurt policy of 1 when the resolved root asks to close on player hurt.
        if (root != null && UiExpression.truth(root.get("close_on_player_hurt"))) {
            root.addProperty("native_hurt_policy", 1);
        }
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Keeps only the parts of the HUD that draw on their own, optionally placed behind the screen
     * background chosen by the HUD host, and expands the result through hud.decoration_content.
     */
    public Resolution resolveHudDecorations(final UiBindings bindings) {
        final Session session = new Session(bindings);
        final Set<JsonObject> dataControls = Collections.newSetFromMap(new IdentityHashMap<>());
        // A non-null empty native override turns on the comparison against the native template for
        // this branch.
        final JsonObject selected = hudDecorationBranch("hud.root_panel", new JsonObject(), new JsonObject(),
                session.initial, bindings, session.requiredDefinitions, dataControls, new int[1], 0);
        final Map<String, JsonElement> screenValues = new HashMap<>(session.initial);
        final JsonObject host = template("hud.hud_screen", session.requiredDefinitions);
        // Stays empty when there is no hud.hud_screen host, which skips the background branch.
        String background = "";
        if (host != null) {
            declarations(host, screenValues);
            background = UiExpression.text(resolveValue(new JsonPrimitive("$screen_bg_content"), screenValues, 0));
        }
        JsonObject backgroundBranch = null;
        // An empty value, an unresolved '$' variable and the empty base screen panel all mean
        // there is no background to draw.
        if (!background.isEmpty() && !background.startsWith("$")
                && !background.equals("common.base_screen_empty_panel")) {
            // A background that fails to resolve is skipped.
            try {
                // The background passes null native overrides, so its labels and images are not
                // compared against a native template.
                backgroundBranch = hudDecorationBranch(background, new JsonObject(), null, screenValues, bindings,
                        session.requiredDefinitions, dataControls, new int[1], 0);
            } catch (final RuntimeException ignored) {
                backgroundBranch = null;
            }
        }
        if (backgroundBranch == null) {
            // A null pruned root leaves the resolution without a root.
            final JsonObject root = selected == null ? null
                    : session.expand("hud.root_panel", selected, session.initial, null, null, 0);
            return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
        }
        final JsonArray controls = new JsonArray();
        final JsonObject backgroundControl = new JsonObject();
        // The background reference itself is used as the child key, so its name and base follow
        // the same '@' rules as authored children.
        backgroundControl.add(background, backgroundBranch);
        controls.add(backgroundControl);
        if (selected != null) {
            final JsonObject rootControl = new JsonObject();
            // Declares a child named root_panel derived from hud.root_panel, with the pruned tree
            // as its overrides.
            rootControl.add("root_panel@hud.root_panel", selected);
            controls.add(rootControl);
        }
        final JsonObject content = new JsonObject();
        content.addProperty("type", "panel");
        content.add("controls", controls);
        // Expanded with screenValues so the host's declarations stay visible to both branches.
        final JsonObject root = session.expand("hud.decoration_content", content, screenValues, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Returns a pruned copy of a control that keeps only children which draw something, or null to
     * drop the control; the counter in count[0] is shared by the whole recursion.
     */
    private JsonObject hudDecorationBranch(final String reference, final JsonObject overrides,
                                           final JsonObject nativeOverrides,
                                           final Map<String, JsonElement> inherited, final UiBindings bindings,
                                           final Set<String> required, final Set<JsonObject> dataControls,
                                           final int[] count, final int depth) {
        // The pre-increment counts this node before any check, so the limit of 8192 covers all
        // visited nodes, not only the kept ones.
        if (++count[0] > MAX_NODES || depth > 64) throw new IllegalArgumentException("HUD decoration exceeds limits");
        final String[] parts = substitute(reference, inherited).split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        final String base = parts.length == 2 && !declared.contains(".")
                ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        final JsonObject template = template(base, required);
        // A derived reference whose base is missing drops the branch, while a plain name with no
        // template becomes an empty control built from its overrides alone.
        if (template == null && parts.length == 2) return null;
        JsonObject control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        applyModifications(control);
        // A grid counts as a collection grid only when it repeats a template over a collection
        // that the bindings own and does not pick one row itself.
        final boolean collectionGrid = "grid".equals(string(control, "type")) && control.has("grid_item_template")
                && !control.has("collection_index") && control.has("collection_name")
                && bindings.ownsCollection(UiExpression.text(resolveValue(control.get("collection_name"), inherited, 0)));
        // Factories and any other collection-bound controls are dropped, because their content
        // depends on runtime data.
        if (control.has("factory") || "factory".equals(string(control, "type"))
                || !collectionGrid && (control.has("collection_name") || control.has("collection_index"))) {
            return null;
        }
        final String type = control.has("type") ? string(control, "type") : "panel";
        // Only panels, stack panels, images, labels and owned collection grids survive.
        if (!collectionGrid && !Set.of("panel", "stack_panel", "image", "label").contains(type)) return null;
        final Map<String, JsonElement> values = new HashMap<>(inherited);
        // Unqualified child references resolve in the namespace of this control's template.
        if (template != null && base.contains(".")) values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        declarations(control, values);
        if (!supportedHudBindings(control, values, bindings)) return null;
        if (UiExpression.truth(resolveValue(control.get("ignored"), values, 0))) return null;
        // The native version is the native template merged with the native overrides passed down
        // from the parent, so both sides have the same overrides applied.
        JsonObject original = nativeOverrides == null ? null : nativeTemplate(base);
        if (nativeOverrides != null) {
            if (original == null) original = new JsonObject();
            merge(original, nativeOverrides);
            applyModifications(original);
        }
        // Keyed by the full child key, such as "name@base", because children are looked up with
        // the same key.
        final Map<String, JsonObject> originalChildren = new HashMap<>();
        if (original != null && original.has("controls") && original.get("controls").isJsonArray()) {
            for (final JsonElement child : original.getAsJsonArray("controls")) {
                child.getAsJsonObject().entrySet().forEach(entry -> originalChildren.put(entry.getKey(), entry.getValue().getAsJsonObject()));
            }
        }
        final JsonElement rawChildren = resolveValue(control.get("controls"), values, 0);
        final JsonArray selected = new JsonArray();
        boolean draws = false;
        if (rawChildren.isJsonArray()) {
            for (final JsonElement child : rawChildren.getAsJsonArray()) {
                for (final Map.Entry<String, JsonElement> entry : child.getAsJsonObject().entrySet()) {
                    // An invalid child is skipped without discarding its siblings.
                    try {
                        final JsonObject branch = hudDecorationBranch(entry.getKey(), entry.getValue().getAsJsonObject(),
                                originalChildren.get(entry.getKey()), values, bindings, required, dataControls, count, depth + 1);
                        if (branch != null) {
                            final JsonObject declaration = new JsonObject();
                            declaration.add(entry.getKey(), branch);
                            selected.add(declaration);
                            // A kept child that is only a data control does not make its parent
                            // count as drawing.
                            draws |= !dataControls.contains(branch);
                        }
                    } catch (final RuntimeException ignored) {
                    }
                }
            }
        }
        // With no drawing child, a panel with bindings and no controls array survives as a data
        // control so its bindings remain available.
        if (!draws) {
            if (type.equals("panel") && !rawChildren.isJsonArray() && control.has("bindings")) {
                dataControls.add(control);
                return control;
            }
            // Without drawing children, only grids, labels and images that differ from the native template remain.
            if (!(collectionGrid || type.equals("label") || type.equals("image")) || control.equals(original)) return null;
        }
        // Replaces the authored children with only the kept ones; the array can be empty for
        // labels and images.
        control.add("controls", selected);
        return control;
    }

    /**
     * Checks that every binding of a HUD control can be satisfied from the known values, returning
     * true when there is no bindings array.
     */
    private static boolean supportedHudBindings(final JsonObject control, final Map<String, JsonElement> values,
                                                final UiBindings controller) {
        final JsonArray bindings = control.getAsJsonArray("bindings");
        if (bindings == null) return true;
        final Set<String> bound = new HashSet<>();
        for (final JsonElement entry : bindings) {
            final JsonObject binding = entry.getAsJsonObject();
            final String name = string(binding, "binding_name");
            final String collection = string(binding, "binding_collection_name");
            // A view binding needs a source; without a source control, every name referenced by
            // that source must be a known value or an earlier binding's target.
            if ("view".equals(string(binding, "binding_type"))) {
                final String source = string(binding, "source_property_name");
                if (source.isEmpty() || string(binding, "source_control_name").isEmpty()
                        && !viewSourceKnown(source, values, bound)) {
                    return false;
                }
            } else if (!collection.isEmpty() ? !controller.ownsCollection(collection)
                    : name.isEmpty() || !values.containsKey(name) && !knownExpression(name, values)) {
                return false;
            }
            // The target follows the same precedence as in applyBinding: target_property_name,
            // then binding_name_override, then the binding name.
            final String target = binding.has("target_property_name") ? string(binding, "target_property_name")
                    : binding.has("binding_name_override") ? string(binding, "binding_name_override") : name;
            bound.add(target);
        }
        return true;
    }

    // A view source may reference a known value or a property written by an earlier binding.
    private static boolean viewSourceKnown(final String expression, final Map<String, JsonElement> values,
                                           final Set<String> bound) {
        // Every '#' or '$' name in the expression is checked, and a source with no such names
        // passes.
        final Matcher references = BINDING_REFERENCE.matcher(expression);
        while (references.find()) {
            final String reference = references.group();
            if (!values.containsKey(reference) && !bound.contains(reference)) return false;
        }
        return true;
    }

    /**
     * True only for a parenthesized expression with at least one reference, all of them known;
     * "(#a and #b)" passes when both exist, "(1)" fails for lack of references.
     */
    private static boolean knownExpression(final String expression, final Map<String, JsonElement> values) {
        final Matcher references = BINDING_REFERENCE.matcher(expression);
        boolean referenced = false;
        while (references.find()) {
            if (!values.containsKey(references.group())) return false;
            referenced = true;
        }
        return referenced && expression.startsWith("(");
    }

    /**
     * Built lazily like template(), but does not record required definitions.
     */
    private JsonObject nativeTemplate(final String name) {
        if (nativeTemplates == null) nativeTemplates = inheritDefinitions(nativeDefinitions);
        return templateCopy(nativeTemplates.get(name));
    }

    /**
     * Searches the host's background and content branches, in that order, for the named factory;
     * falls back to hud.root_panel when there is no host or neither branch contains it.
     */
    public Resolution resolveHudFactory(final String factory, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject host = template("hud.hud_screen", session.requiredDefinitions);
        if (host == null) return resolveFactory("hud.root_panel", factory, bindings);
        final Map<String, JsonElement> values = new HashMap<>(session.initial);
        declarations(host, values);
        final JsonArray controls = new JsonArray();
        for (final String key : List.of("$screen_bg_content", "$screen_content")) {
            final String reference = UiExpression.text(resolveValue(new JsonPrimitive(key), values, 0));
            // An unset slot is skipped.
            if (reference.isEmpty()) continue;
            final JsonObject branch = factoryBranch(reference, new JsonObject(), values, factory,
                    session.requiredDefinitions, new int[1], 0);
            if (branch != null) {
                final JsonObject control = new JsonObject();
                control.add(reference, branch);
                controls.add(control);
            }
        }
        if (controls.isEmpty()) return resolveFactory("hud.root_panel", factory, bindings);
        final JsonObject selected = new JsonObject();
        selected.addProperty("type", "panel");
        selected.add("controls", controls);
        // Expanded with the host's values so the chosen branches see the host's declarations.
        final JsonObject root = session.expand("hud.factory_content", selected, values, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Prunes the reference down to the path that leads to the factory, then expands the reference
     * with that pruned tree as its overrides; a null root means no path was found.
     */
    public Resolution resolveFactory(final String reference, final String factory, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject selected = factoryBranch(reference, new JsonObject(), session.initial, factory,
                session.requiredDefinitions, new int[1], 0);
        final JsonObject root = selected == null ? null
                : session.expand(reference, selected, session.initial, null, null, 0);
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates));
    }

    /**
     * Returns the control when it hosts or is the named factory, or a copy keeping only the
     * children that lead to it, or null when none does; unlike the HUD branch, exceptions
     * propagate to the caller.
     */
    private JsonObject factoryBranch(final String reference, final JsonObject overrides,
                                     final Map<String, JsonElement> inherited, final String factory,
                                     final Set<String> required, final int[] count, final int depth) {
        if (++count[0] > MAX_NODES || depth > 64) throw new IllegalArgumentException("UI factory exceeds limits");
        final String[] parts = substitute(reference, inherited).split("@", 2);
        final String declared = parts.length == 2 ? parts[1] : parts[0];
        final String base = parts.length == 2 && !declared.contains(".")
                ? UiExpression.text(inherited.get("$__namespace")) + "." + declared : declared;
        final JsonObject template = template(base, required);
        final JsonObject control = template == null ? new JsonObject() : template;
        merge(control, overrides);
        applyModifications(control);
        final Map<String, JsonElement> values = new HashMap<>(inherited);
        if (template != null && base.contains(".")) values.put("$__namespace", new JsonPrimitive(base.substring(0, base.indexOf('.'))));
        declarations(control, values);
        final JsonObject host = control.getAsJsonObject("factory");
        // A control hosting the factory is returned whole, with all its authored children.
        if (host != null && factory.equals(string(host, "name"))) return control;
        if (factory.equals(string(control, "name")) && "factory".equals(string(control, "type"))) return control;
        final JsonElement raw = resolveValue(control.get("controls"), values, 0);
        final JsonArray selected = new JsonArray();
        if (raw.isJsonArray()) {
            for (final JsonElement child : raw.getAsJsonArray()) {
                for (final Map.Entry<String, JsonElement> entry : child.getAsJsonObject().entrySet()) {
                    final JsonObject branch = factoryBranch(entry.getKey(), entry.getValue().getAsJsonObject(),
                            values, factory, required, count, depth + 1);
                    if (branch != null) {
                        final JsonObject declaration = new JsonObject();
                        declaration.add(entry.getKey(), branch);
                        selected.add(declaration);
                    }
                }
            }
        }
        // A branch with no path to the factory is dropped.
        if (selected.isEmpty()) return null;
        control.add("controls", selected);
        return control;
    }

    /**
     * Takes $screen_content from the host template's declarations and expands it, or the fallback
     * when the host sets nothing.
     */
    public Resolution resolveScreen(final String host, final String fallback, final UiBindings bindings) {
        final Session session = new Session(bindings);
        final JsonObject screen = template(host, session.requiredDefinitions);
        final Map<String, JsonElement> values = new HashMap<>(session.initial);
        if (screen != null) declarations(screen, values);
        final String selected = UiExpression.text(resolveValue(new JsonPrimitive("$screen_content"), values, 0));
        final String content = selected.isEmpty() ? fallback : selected;
        // A bare name such as "x" becomes "x@x", so the control is named x and derived from
        // template x, and a missing template throws instead of producing an empty panel.
        final String reference = content.contains("@") ? content : content + "@" + content;
        final JsonObject root = session.expand(reference, new JsonObject(), values, null, null, 0);
        // force_render_below is read from the host screen with the same values.
        final boolean forceRenderBelow = screen != null
                && UiExpression.truth(resolveValue(screen.get("force_render_below"), values, 0));
        return new Resolution(root, Set.copyOf(session.requiredDefinitions), Set.copyOf(session.missingTemplates),
                forceRenderBelow);
    }

    /**
     * Raw files are normalized and limited to 1 MiB.
     */
    private void loadFiles(final Map<String, byte[]> files, final boolean server) {
        loadDocuments(files, server, true);
    }

    /**
     * join blocks until the worker has prepared this layer and rethrows a failed preparation;
     * fonts of non-server layers are loaded with the flag set.
     */
    private void finishLayer(final PendingLayer layer) {
        loadLayer(layer.files(), layer.textures(), layer.server(), layer.prepared().join());
        fonts.load(layer.fonts(), !layer.server());
    }

    // Prepares the layer synchronously.
    private void loadLayer(final Map<String, byte[]> files, final Map<String, byte[]> textures, final boolean server) {
        loadLayer(files, textures, server, UiPreparedLayer.load(files, textures));
    }

    /**
     * Loads prepared documents in the pack's path order rather than the prepared map's order, and
     * skips paths that preparation did not produce.
     */
    private void loadLayer(final Map<String, byte[]> files, final Map<String, byte[]> textures,
                           final boolean server, final UiPreparedLayer.Prepared prepared) {
        final Map<String, byte[]> orderedDocuments = new LinkedHashMap<>();
        for (final String path : files.keySet()) {
            final byte[] document = prepared.documents().get(path);
            if (document != null) orderedDocuments.put(path, document);
        }
        // Prepared documents skip normalization and may be up to 6 MiB.
        loadDocuments(orderedDocuments, server, false);
        UiTextures.merge(textures, prepared.textures(), textureFiles);
    }

    private void loadDocuments(final Map<String, byte[]> documents, final boolean server, final boolean normalize) {
        for (final Map.Entry<String, byte[]> file : documents.entrySet()) {
            // 6 << 20 is 6 MiB for prepared documents, against 1 MiB for raw ones.
            final int limit = normalize ? MAX_FILE_BYTES : 6 << 20;
            // Files with unsafe paths, over the limit, or not ending in .json are ignored.
            if (!safePath(file.getKey()) || file.getValue().length > limit || !file.getKey().endsWith(".json")) continue;
            try {
                // Any runtime failure, such as malformed JSON, a non-object value or too many
                // definitions, abandons the rest of this file; definitions loaded before the
                // failure stay.
                final JsonElement parsed = JsonParser.parseString(new String(file.getValue(), StandardCharsets.UTF_8));
                if (!parsed.isJsonObject()) continue;
                final JsonObject document = parsed.getAsJsonObject();
                // Raw documents drop null array elements; prepared documents arrive normalized.
                if (normalize) withoutOmittedArrayValues(document);
                // Global variables merge across layers with later keys winning, and the formatting
                // colors are rebuilt from the combined set.
                if (file.getKey().equals("ui/_global_variables.json")) {
                    document.entrySet().forEach(entry -> globals.put(entry.getKey(), entry.getValue()));
                    formattingColors.clear();
                    formattingColors.putAll(TextFormattingDefinitions.uiColors(globals));
                    continue;
                }
                final String declaredNamespace = string(document, "namespace");
                // A file without its own namespace reuses the one this path had in an earlier
                // layer; an empty namespace or one over 128 characters skips the file.
                final String namespace = declaredNamespace.isEmpty()
                        ? fileNamespaces.getOrDefault(file.getKey(), "") : declaredNamespace;
                if (namespace.isEmpty() || namespace.length() > 128) continue;
                fileNamespaces.put(file.getKey(), namespace);
                // Only object values are declarations; the namespace string and other scalars are
                // skipped.
                for (final Map.Entry<String, JsonElement> entry : document.entrySet()) {
                    if (!entry.getValue().isJsonObject()) continue;
                    loadDefinition(file.getKey(), namespace, entry.getKey(), entry.getValue().getAsJsonObject(), server);
                }
                if (server) customizedFiles.add(file.getKey());
            } catch (final RuntimeException ignored) {
            }
        }
    }

    // Removes null elements from every array in the tree.
    static void withoutOmittedArrayValues(final JsonElement element) {
        if (element.isJsonObject()) {
            element.getAsJsonObject().entrySet().forEach(entry -> withoutOmittedArrayValues(entry.getValue()));
        } else if (element.isJsonArray()) {
            final JsonArray array = element.getAsJsonArray();
            array.asList().removeIf(JsonElement::isJsonNull);
            array.forEach(JsonUiProgram::withoutOmittedArrayValues);
        }
    }

    private void loadDefinition(final String file, final String namespace, final String reference, final JsonObject declaration, final boolean server) {
        final String[] name = reference.split("@", 2);
        final String identity = namespace + "." + name[0];
        final String parent = name.length == 2 ? (name[1].contains(".") ? name[1] : namespace + "." + name[1]) : null;
        // own becomes this file's earlier declaration with the new fields replacing same-named
        // ones at the top level.
        final Map<String, JsonObject> local = fileDeclarations.computeIfAbsent(file, ignored -> new HashMap<>());
        final JsonObject lower = local.get(identity);
        JsonObject own = new JsonObject();
        if (lower != null) for (final Map.Entry<String, JsonElement> entry : lower.entrySet()) own.add(entry.getKey(), entry.getValue());
        for (final Map.Entry<String, JsonElement> entry : declaration.entrySet()) own.add(entry.getKey(), entry.getValue());
        JsonObject overlay = declaration;
        boolean consumed = false;
        // Only top-level names apply modifications here; nested paths containing '/' keep them as
        // authored.
        if (!name[0].contains("/") && declaration.has("modifications")) {
            // Modifications run on a copy of own, so array operations see this file's lower
            // version of the array plus the new declaration.
            final JsonObject modified = own.deepCopy();
            // Invalid modifications leave the declaration as authored.
            try {
                applyModifications(modified);
                overlay = declaration.deepCopy();
                overlay.remove("modifications");
                // With a lower version, the modified arrays are carried in the overlay, so the
                // published definition receives the arrays after modification.
                if (lower != null) {
                    for (final JsonElement entry : declaration.getAsJsonArray("modifications")) {
                        final String array = string(entry.getAsJsonObject(), "array_name");
                        final String target = array.isEmpty() ? "controls" : array;
                        if (modified.has(target)) overlay.add(target, modified.get(target).deepCopy());
                    }
                    own = modified;
                } else {
                    // Without a lower version in this file, the modifications are applied only as
                    // a check and then removed.
                    own.remove("modifications");
                }
                consumed = true;
            } catch (final RuntimeException ignored) {
            }
        }
        // Server layers update only the main table; non-server layers update the native table too.
        overlayDefinition(definitions, identity, parent, overlay, consumed);
        if (!server) overlayDefinition(nativeDefinitions, identity, parent, overlay, consumed);
        // Fields the overlay supplied are replaced in own by the published elements; when every
        // field is the same element as the published one, the published object itself is stored.
        final JsonObject published = definitions.get(identity).value;
        boolean sameFields = own.size() == published.size();
        for (final Map.Entry<String, JsonElement> entry : own.entrySet()) {
            if (overlay.has(entry.getKey())) entry.setValue(published.get(entry.getKey()));
            sameFields &= entry.getValue() == published.get(entry.getKey());
        }
        local.put(identity, sameFields ? published : own);
    }

    /**
     * Deep-copies the lower definition and replaces its top-level fields with the declaration's; a
     * missing parent keeps the lower one, or "" for a new identity.
     */
    private static void overlayDefinition(final Map<String, Definition> definitions, final String identity,
                                          final String parent, final JsonObject declaration, final boolean consumed) {
        final Definition lower = definitions.get(identity);
        // Only a new identity can exceed the limit, and the exception abandons the rest of the
        // file in loadDocuments.
        if (lower == null && definitions.size() >= MAX_NODES) throw new IllegalArgumentException("Too many UI definitions");

        final JsonObject value = lower == null ? new JsonObject() : lower.value.deepCopy();
        if (consumed) value.remove("modifications");
        merge(value, declaration);
        definitions.put(identity, new Definition(value, parent != null ? parent : lower == null ? "" : lower.parent));
    }

    /**
     * Follows parents while they are defined, stopping on a repeat, and reverses the list so the
     * root ancestor comes first: a→b→c yields [c, b, a]; an undefined name yields an empty list.
     */
    private List<String> definitionPaths(final String name) {
        final List<String> paths = new ArrayList<>();
        final Set<String> visited = new HashSet<>();
        for (String current = name; definitions.containsKey(current) && visited.add(current); current = definitions.get(current).parent) {
            paths.add(current);
        }
        Collections.reverse(paths);
        return paths;
    }

    /**
     * Records the name's full definition chain in required when given, and returns a fresh copy
     * with modifications applied, or null when the name is undefined.
     */
    private JsonObject template(final String name, final Set<String> required) {
        if (templates == null) templates = inheritDefinitions(definitions);
        if (required != null) required.addAll(definitionPaths(name));
        return templateCopy(templates.get(name));
    }

    /**
     * For each definition, walks its ancestors nearest first and copies every non-null field it
     * lacks; a child's own field always wins over an inherited one.
     */
    private static Map<String, JsonObject> inheritDefinitions(final Map<String, Definition> definitions) {
        final Map<String, JsonObject> resolved = new LinkedHashMap<>();
        for (final Map.Entry<String, Definition> entry : definitions.entrySet()) {
            final JsonObject value = entry.getValue().value.deepCopy();
            final Set<String> visited = new HashSet<>();
            visited.add(entry.getKey());
            // The visited set stops cycles, and the walk stops at a parent that is not defined.
            for (String parent = entry.getValue().parent; definitions.containsKey(parent) && visited.add(parent);
                 parent = definitions.get(parent).parent) {
                final Definition ancestor = definitions.get(parent);
                // An ancestor already resolved, because it came earlier in insertion order,
                // contributes its fully inherited fields.
                final JsonObject inherited = resolved.getOrDefault(parent, ancestor.value);
                for (final Map.Entry<String, JsonElement> member : inherited.entrySet()) {
                    if (!member.getValue().isJsonNull() && !value.has(member.getKey())) {
                        value.add(member.getKey(), member.getValue().deepCopy());
                    }
                }
                // Once a resolved ancestor has been copied, its own ancestors are already
                // included, so the walk ends there.
                if (resolved.containsKey(parent)) break;
            }
            resolved.put(entry.getKey(), value);
        }
        // The result is immutable and reused by every later lookup.
        return Map.copyOf(resolved);
    }

    /**
     * Returns a deep copy so callers can mutate it, and applies modifications at lookup so they
     * act on arrays inherited from ancestors.
     */
    private static JsonObject templateCopy(final JsonObject definition) {
        if (definition == null) return null;

        final JsonObject result = definition.deepCopy();
        applyModifications(result);
        return result;
    }

    /**
     * Replaces whole top-level fields with deep copies; nested objects are not merged.
     */
    private static void merge(final JsonObject target, final JsonObject source) {
        for (final Map.Entry<String, JsonElement> entry : source.entrySet()) target.add(entry.getKey(), entry.getValue().deepCopy());
    }

    /**
     * Applies each array operation in order, then removes the modifications so a second call does
     * nothing.
     */
    private static void applyModifications(final JsonObject control) {
        final JsonArray modifications = control.getAsJsonArray("modifications");
        if (modifications == null) return;

        for (final JsonElement entry : modifications) {
            final JsonObject modification = entry.getAsJsonObject();
            final String declaredName = string(modification, "array_name");
            // Operations address "controls" unless array_name says otherwise.
            final String name = declaredName.isEmpty() ? "controls" : declaredName;
            final String operation = string(modification, "operation");
            if (operation.equals("remove")) {
                removeModificationTarget(control, name, modification);
                continue;
            }
            // Only remove, insert_front and insert_back are accepted; any other operation throws.
            if (!operation.equals("insert_back") && !operation.equals("insert_front")) {
                throw new IllegalArgumentException("Unsupported UI array modification: " + operation);
            }
            // A missing array is treated as empty; an insert_front of [B, C] into [A] gives [B, C,
            // A], and an insert_back gives [A, B, C].
            final JsonArray inherited = control.has(name) ? control.getAsJsonArray(name) : new JsonArray();
            final JsonElement value = modification.get("value");
            final List<JsonElement> inserted = value.isJsonArray() ? value.getAsJsonArray().asList() : List.of(value);
            // The combined size is checked before building, so an array never grows past 8192
            // entries.
            if (inherited.size() + inserted.size() > MAX_NODES) throw new IllegalArgumentException("UI array modification exceeds limits");
            final JsonArray result = new JsonArray();
            if (operation.equals("insert_front")) inserted.forEach(item -> result.add(item.deepCopy()));
            inherited.forEach(item -> result.add(item.deepCopy()));
            if (operation.equals("insert_back")) inserted.forEach(item -> result.add(item.deepCopy()));
            control.add(name, result);
        }
        control.remove("modifications");
    }

    /**
     * Removes the first entry matched by exactly one of control_name or a non-empty where object;
     * a missing array is left alone.
     */
    private static void removeModificationTarget(final JsonObject control, final String name, final JsonObject modification) {
        final String controlName = string(modification, "control_name");
        final JsonElement declaredWhere = modification.get("where");
        final JsonObject where = declaredWhere != null && declaredWhere.isJsonObject()
                && !declaredWhere.getAsJsonObject().isEmpty() ? declaredWhere.getAsJsonObject() : null;
        // Having both targets, or neither, throws.
        if (controlName.isEmpty() == (where == null)) {
            throw new IllegalArgumentException("UI array removal needs exactly one control_name or where target");
        }
        final JsonElement array = control.get(name);
        if (array == null || !array.isJsonArray()) return;
        final List<JsonElement> entries = array.getAsJsonArray().asList();
        for (int index = 0; index < entries.size(); index++) {
            final JsonElement candidate = entries.get(index);
            if (!candidate.isJsonObject()) continue;
            final JsonObject object = candidate.getAsJsonObject();
            // A control_name matches a one-entry object whose key names the control before '@'.
            final boolean matches = controlName.isEmpty()
                    ? where.entrySet().stream().allMatch(field -> field.getValue().equals(object.get(field.getKey())))
                    : object.size() == 1 && controlName.equals(object.keySet().iterator().next().split("@", 2)[0]);
            if (matches) {
                array.getAsJsonArray().remove(index);
                return;
            }
        }
    }

    /**
     * Copies '$' fields of a control into values, then applies variable sets whose requires
     * condition holds.
     */
    private static void declarations(final JsonObject control, final Map<String, JsonElement> values) {
        for (final Map.Entry<String, JsonElement> entry : control.entrySet()) {
            if (!entry.getKey().startsWith("$")) continue;

            // A `$x: "$x"` entry keeps the inherited value.
            final String key = entry.getKey();
            if (entry.getValue().isJsonPrimitive() && key.equals(entry.getValue().getAsString())) continue;

            values.put(key, entry.getValue());
        }
        if (!control.has("variables")) return;

        // Later variable sets override earlier ones.
        final JsonElement variableSets = control.get("variables");
        // A single object is treated as one set; each requires condition sees the values written
        // so far, including earlier sets.
        final List<JsonElement> sets = variableSets.isJsonArray() ? variableSets.getAsJsonArray().asList() : List.of(variableSets);
        for (final JsonElement set : sets) {
            final JsonObject variables = set.getAsJsonObject();
            if (variables.has("requires") && !UiExpression.truth(resolveValue(variables.get("requires"), values, 0))) continue;
            variables.entrySet().stream().filter(entry -> entry.getKey().startsWith("$")).forEach(entry -> values.put(entry.getKey(), entry.getValue()));
        }
    }

    /**
     * Resolves with arrays resolved element by element and '#' strings looked up.
     */
    static JsonElement resolveValue(final JsonElement value, final Map<String, JsonElement> values, final int depth) {
        return resolveValue(value, values, depth, false);
    }

    /**
     * Looks up '#' and '$' strings, evaluates parenthesized strings as expressions, resolves
     * arrays element by element and deep-copies everything else; depth counts nested lookups.
     */
    private static JsonElement resolveValue(final JsonElement value, final Map<String, JsonElement> values, final int depth,
                                            final boolean propertyData) {
        if (depth > 32) throw new IllegalArgumentException("Recursive UI variable");
        // Missing and null inputs both resolve to JsonNull.
        if (value == null || value.isJsonNull()) return JsonNull.INSTANCE;
        if (value.isJsonArray() && !propertyData) {
            final JsonArray result = new JsonArray();
            for (final JsonElement entry : value.getAsJsonArray()) result.add(resolveValue(entry, values, depth + 1));
            return result;
        }
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isString()) {
            final String text = value.getAsString();
            // Property-bag data keeps '#' strings and arrays literal.
            if ((propertyData || !text.startsWith("#")) && !text.startsWith("$")) {
                return text.startsWith("(") ? UiExpression.evaluate(text,
                        name -> resolveValue(new JsonPrimitive(name), values, depth + 1)) : value;
            }
            // A name falls back to its "|default" entry, so "$size" can be supplied by
            // "$size|default"; a name with neither resolves to JsonNull.
            final JsonElement source = values.containsKey(text) ? values.get(text) : values.get(text + "|default");
            if (source == null) return JsonNull.INSTANCE;
            // A '#' value is returned as stored, without a copy and without further resolution.
            if (text.startsWith("#")) return source;
            // Catches a variable stored as the very element being resolved; longer cycles hit the
            // depth limit of 32.
            if (source == value) throw new IllegalArgumentException("Recursive UI variable " + text);
            // '$' chains resolve recursively: with $a mapped to "$b" and $b to 3, "$a" yields 3 at
            // depth 2.
            return resolveValue(source, values, depth + 1, propertyData);
        }
        return value.deepCopy();
    }

    /**
     * Follows '$' indirections, with the "|default" fallback, until the name no longer starts with
     * '$', throwing after 32 steps.
     */
    static String bindingName(final JsonObject binding, final String key, final Map<String, JsonElement> values) {
        String name = string(binding, key);
        for (int depth = 0; name.startsWith("$"); depth++) {
            if (depth >= 32) throw new IllegalArgumentException("Recursive UI binding name");
            final JsonElement value = values.containsKey(name) ? values.get(name) : values.get(name + "|default");
            name = UiExpression.text(value);
        }
        return name;
    }

    /**
     * Returns a '#' name, a parenthesized expression that references names, or "" when the source
     * cannot become either.
     */
    static String bindingSource(final JsonObject binding, final Map<String, JsonElement> values) {
        String source = string(binding, binding.has("source_property_name") ? "source_property_name" : "binding_name");
        for (int depth = 0; ; depth++) {
            if (depth >= 32) throw new IllegalArgumentException("Recursive UI binding source");
            if (source.startsWith("$")) {
                source = UiExpression.text(values.containsKey(source) ? values.get(source) : values.get(source + "|default"));
            } else if (source.startsWith("(")) {
                final boolean[] referenced = {false};
                final JsonElement value;
                try {
                    value = UiExpression.evaluate(source, name -> {
                        referenced[0] = true;
                        return JsonNull.INSTANCE;
                    });
                } catch (final IllegalArgumentException probeFailure) {
                    // A failure is tolerated only for expressions that reference names; they are
                    // evaluated later with real values.
                    if (referenced[0]) return source;
                    throw probeFailure;
                }
                // Compound source_property_name stays executable; a sole literal collapses to a name.
                if (referenced[0]) return source;
                // A literal expression that does not produce a string yields ""; a string result
                // is processed again as the new source.
                if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return "";
                source = value.getAsString();
            } else {
                return source.startsWith("#") ? source : "";
            }
        }
    }

    private static String substitute(final String reference, final Map<String, JsonElement> values) {
        String result = reference;
        for (int count = 0, search = 0; count < 32; count++) {
            final int start = result.indexOf('$', search);
            if (start < 0) break;
            int end = start + 1;
            while (end < result.length() && (Character.isLetterOrDigit(result.charAt(end)) || result.charAt(end) == '_')) end++;
            final String replacement = UiExpression.text(resolveValue(new JsonPrimitive(result.substring(start, end)), values, 0));
            if (replacement.isEmpty()) {
                // A missing variable is tolerated only in the name before '@'.
                if (result.indexOf('@') < end) {
                    throw new IllegalArgumentException("Missing UI control variable " + result.substring(start, end));
                }
                // The unresolved variable stays literal in the name, and the search continues
                // after it.
                search = end;
            } else {
                result = result.substring(0, start) + replacement + result.substring(end);
                // Scanning resumes at the replacement, so a replacement containing '$' is
                // substituted again within the same limit.
                search = start;
            }
        }
        // A leading '@' is dropped, so "@common.button" becomes "common.button".
        return result.startsWith("@") ? result.substring(1) : result;
    }

    public boolean defines(final String name) {
        return definitions.containsKey(name);
    }

    /**
     * Prefixes a digest of the bundled files, so the identity changes whenever the bundled UI
     * content changes.
     */
    public static String builtinIdentity() {
        return "9:" + Builtins.IDENTITY;
    }

    /**
     * Hashes the path without its extension, so "textures/ui/a.tga" and "textures/ui/a.png" map to
     * the same id; only .jpg keeps its own suffix, everything else becomes .png.
     */
    public static String textureId(final String path) {
        if (!safePath(path)) throw new IllegalArgumentException("Invalid UI texture");

        try {
            return "viabedrock:textures/server_ui/" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(textureBasename(path).getBytes(StandardCharsets.UTF_8)))
                    + (path.endsWith(".jpg") ? ".jpg" : ".png");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    /**
     * Chooses .jpg when a JPEG with this basename was loaded, whatever extension the reference
     * used, and .png otherwise.
     */
    private String resolvedTextureId(final String path) {
        final String basename = textureBasename(path);
        final boolean jpeg = textureFiles.containsKey(basename + ".jpg");
        return textureId(basename + (jpeg ? ".jpg" : ".png"));
    }

    /**
     * Reads the JSON file that shares the texture's basename; a missing, malformed or non-object
     * file yields null.
     */
    private JsonObject textureMetadata(final String texture) {
        final byte[] metadata = textureFiles.get(textureBasename(texture) + ".json");
        if (metadata == null) return null;
        try {
            final JsonElement parsed = JsonParser.parseString(new String(metadata, StandardCharsets.UTF_8));
            return parsed.isJsonObject() ? parsed.getAsJsonObject() : null;
        } catch (final JsonParseException malformed) {
            return null;
        }
    }

    private static String textureBasename(final String path) {
        // Only a final .png, .jpg or .tga suffix is removed.
        return path.replaceAll("\\.(png|jpg|tga)$", "");
    }

    /**
     * Merges bundled declared paths, host files and the pack's own declared paths in that order;
     * duplicates collapse, keeping their first position.
     */
    private static List<String> loadedPaths(final ResourcePack pack) {
        final Set<String> result = new LinkedHashSet<>(Builtins.PATHS);
        result.addAll(HOST_FILES);
        addDeclaredPaths(result, pack.content().get("ui/_ui_defs.json"));
        return List.copyOf(result);
    }

    /**
     * Adds each safe string path under ui/ from the ui_defs array; a list over 512 entries, an
     * oversized file or unparsable JSON adds nothing.
     */
    private static void addDeclaredPaths(final Set<String> result, final byte[] definitions) {
        if (definitions == null || definitions.length > MAX_FILE_BYTES) return;
        try {
            final JsonArray paths = JsonParser.parseString(new String(definitions, StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("ui_defs");
            if (paths == null || paths.size() > 512) return;
            for (final JsonElement path : paths) {
                if (path.isJsonPrimitive() && path.getAsJsonPrimitive().isString()
                        && safePath(path.getAsString()) && path.getAsString().startsWith("ui/")) {
                    result.add(path.getAsString());
                }
            }
        } catch (final RuntimeException ignored) {
        }
    }

    static Map<String, byte[]> builtinFiles() {
        return Builtins.FILES;
    }

    /**
     * Reads the bundled archive from the classpath; a missing archive gives an empty map, and any
     * limit breach or read error discards every entry read so far.
     */
    private static Map<String, byte[]> readBuiltinFiles() {
        final Map<String, byte[]> files = new LinkedHashMap<>();
        try (final InputStream source = JsonUiProgram.class.getResourceAsStream("/assets/viabedrock/builtin_ui.zip")) {
            if (source == null) return files;
            try (final ZipInputStream zip = new ZipInputStream(source)) {
                int total = 0;
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // At most 4096 files are kept; directories and unsafe names are skipped.
                    if (!entry.isDirectory() && safePath(entry.getName()) && files.size() < 4096) {
                        // Reading one byte past 16 MiB detects an oversized entry without reading
                        // it all; the total across entries is capped at 64 MiB.
                        final byte[] bytes = zip.readNBytes((1 << 24) + 1);
                        total += bytes.length;
                        if (bytes.length > (1 << 24) || total > (1 << 26)) {
                            throw new IOException("Bundled UI exceeds limits");
                        }
                        files.put(entry.getName(), bytes);
                    }
                }
            }
        } catch (final IOException malformed) {
            files.clear();
        }
        return files;
    }

    /**
     * Accepts non-empty relative paths of up to 256 characters without "..", backslashes, colons,
     * control characters or lone surrogates.
     */
    static boolean safePath(final String path) {
        return !path.isEmpty() && path.length() <= 256 && !path.contains("..") && !path.startsWith("/") && path.indexOf('\\') < 0 && path.indexOf(':') < 0
                && path.codePoints().noneMatch(value -> Character.isISOControl(value) || Character.getType(value) == Character.SURROGATE);
    }

    /**
     * Returns "" for a missing, null or non-string field, so callers can test isEmpty instead of
     * null.
     */
    static String string(final JsonObject object, final String key) {
        final JsonElement value = object.get(key);
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() ? value.getAsString() : "";
    }

    /**
     * Loads the bundled files on first use; FILES is declared first because the other two
     * initializers read it and static fields initialize in textual order.
     */
    private static final class Builtins {
        private static final Map<String, byte[]> FILES = Collections.unmodifiableMap(readBuiltinFiles());
        private static final List<String> PATHS = declaredPaths();
        private static final String IDENTITY = identity();

        private static List<String> declaredPaths() {
            final Set<String> paths = new LinkedHashSet<>();
            addDeclaredPaths(paths, FILES.get("ui/_ui_defs.json"));
            return List.copyOf(paths);
        }

        /**
         * Hashes entries sorted by path; each contributes its name, a zero byte, its length as
         * four big-endian bytes and its content, so entry boundaries cannot be confused.
         */
        private static String identity() {
            try {
                final MessageDigest digest = MessageDigest.getInstance("SHA-256");
                FILES.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                    digest.update(entry.getKey().getBytes(StandardCharsets.UTF_8));
                    digest.update((byte) 0);
                    digest.update(ByteBuffer.allocate(Integer.BYTES).putInt(entry.getValue().length).array());
                    digest.update(entry.getValue());
                });
                return HexFormat.of().formatHex(digest.digest());
            } catch (NoSuchAlgorithmException impossible) {
                throw new IllegalStateException(impossible);
            }
        }
    }

    /**
     * The merged fields of one identity and its parent identity, which is "" when none was
     * declared.
     */
    private record Definition(JsonObject value, String parent) {
    }

    /**
     * A grid without an item template: its children pick rows through grid_position, at index
     * columns × y + x.
     */
    private record ManualGrid(String collection, int columns) {
    }

    /**
     * Cache key for controller collections, looked up by name under a controller-visible parent
     * scope.
     */
    private record CollectionKey(String name, UiBindings.Scope parent) {
    }

    /**
     * A layer waiting to be applied, with its preparation running on a worker.
     */
    private record PendingLayer(Map<String, byte[]> files, Map<String, byte[]> textures,
                                Map<String, byte[]> fonts, boolean server,
                                CompletableFuture<UiPreparedLayer.Prepared> prepared) {
    }

    /**
     * Carries the name of a missing template; expandChild and the anims handling catch it and
     * record the name instead of failing the whole resolution.
     */
    private static final class MissingControlException extends IllegalArgumentException {
        private MissingControlException(final String control) {
            super(control);
        }
    }

    /**
     * The root can be null when the requested control was ignored or the pruning found nothing;
     * the two sets are immutable copies.
     */
    public record Resolution(JsonObject root, Set<String> requiredDefinitions, Set<String> missingTemplates, boolean forceRenderBelow) {
        public Resolution(final JsonObject root, final Set<String> requiredDefinitions, final Set<String> missingTemplates) {
            this(root, requiredDefinitions, missingTemplates, false);
        }
    }

    /**
     * Per-resolution state; its maps and counters are mutated throughout one expansion and
     * discarded afterwards.
     */
    private final class Session {
        private final UiBindings bindings;
        private final Set<String> requiredDefinitions = new LinkedHashSet<>();
        private final Set<String> missingTemplates = new LinkedHashSet<>();
        /**
         * File globals first, then the bindings' globals, so a binding global replaces a file
         * global with the same name.
         */
        private final Map<String, JsonElement> initial = new HashMap<>(globals);
        /**
         * Values registered by control name for source_control_name lookups; replaced by a copy
         * inside each factory instance.
         */
        private Map<String, Map<String, JsonElement>> controls = new HashMap<>();
        /**
         * The current factory instance's properties, which bind() adds to every control expanded
         * inside that instance.
         */
        private Map<String, JsonElement> factoryProperties = Map.of();
        private final Map<CollectionKey, UiBindings.Collection> collections = new HashMap<>();
        /**
         * Rows that the bindings do not own, keyed by scope instance identity, with the collection
         * those rows index.
         */
        private final Map<UiBindings.Scope, UiBindings.Collection> generatedCollections = new IdentityHashMap<>();
        /**
         * One map per level of children being expanded, so a control can find siblings registered
         * earlier at its own level.
         */
        private final Deque<Map<String, Map<String, JsonElement>>> siblingScopes = new ArrayDeque<>();
        /**
         * Counts expand calls across the whole session against MAX_SCENE_NODES.
         */
        private int nodes;

        private Session(final UiBindings bindings) {
            this.bindings = bindings;
            initial.putAll(bindings.globals());
        }

        /**
         * The nearest enclosing generated scope with this collection name supplies its rows;
         * otherwise the bindings' collection at the controller-visible parent is used.
         */
        private UiBindings.Collection collection(final String name, final UiBindings.Scope parent) {
            for (UiBindings.Scope candidate = parent; candidate != null; candidate = candidate.parent()) {
                if (name.equals(candidate.collection()) && generatedCollections.containsKey(candidate)) {
                    return generatedCollections.get(candidate);
                }
            }
            return controllerCollection(name, controllerScope(parent));
        }

        /**
         * Memoized, so each bindings collection is fetched once per name and parent during a
         * session.
         */
        private UiBindings.Collection controllerCollection(final String name, final UiBindings.Scope parent) {
            return collections.computeIfAbsent(new CollectionKey(name, parent),
                    key -> bindings.collection(key.name, key.parent));
        }

        /**
         * Rebuilds a scope chain with generated scopes removed, so the bindings only see scopes
         * they own; a controller index out of range breaks the chain at that point with null.
         */
        private UiBindings.Scope controllerScope(final UiBindings.Scope scope) {
            if (scope == null) return null;
            final UiBindings.Scope parent = controllerScope(scope.parent());
            if (generatedCollections.containsKey(scope)) return parent;
            final UiBindings.Collection entries = controllerCollection(scope.collection(), parent);
            return scope.index() >= 0 && scope.index() < entries.entries().size()
                    ? new UiBindings.Scope(scope.collection(), scope.index(), parent) : null;
        }

        /**
         * Picks a row of a collection; owned collections are looked up under parent and others
         * under context, and an out-of-range index returns null.
         */
        private UiBindings.Scope scope(final String collection, final int index, final UiBindings.Scope parent,
                                       final UiBindings.Scope context) {
            // An empty collection name means the bindings' default collection.
            final String name = collection.isEmpty() ? bindings.defaultCollection() : collection;
            final UiBindings.Collection entries = collection(name, bindings.ownsCollection(name) ? parent : context);
            if (index < 0 || index >= entries.entries().size()) return null;
            final UiBindings.Scope selected = new UiBindings.Scope(name, index, parent);
            // Rows of collections the bindings do not own are remembered so later lookups read
            // their entries from here.
            if (!bindings.ownsCollection(name)) generatedCollections.put(selected, entries);
            return selected;
        }

        /**
         * Chooses the values a binding reads: the bindings' values at the controller scope when no
         * collection is named, else the nearest enclosing row of that collection, else the
         * collection's details.
         */
        private Map<String, JsonElement> engine(final UiBindings.Scope scope, final String collection,
                                                final boolean details) {
            if (collection.isEmpty()) {
                final Map<String, JsonElement> values = new HashMap<>(bindings.bindings(controllerScope(scope)));
                // Generated rows also expose their index as #collection_index.
                if (scope != null && generatedCollections.containsKey(scope)) {
                    values.put("#collection_index", new JsonPrimitive(scope.index()));
                }
                return values;
            }
            // collection_details bindings skip the row search and always read the collection's
            // details.
            for (UiBindings.Scope candidate = scope; !details && candidate != null; candidate = candidate.parent()) {
                if (candidate.collection().equals(collection)) {
                    if (generatedCollections.containsKey(candidate)) {
                        // A generated row reads the bindings' globals overlaid with that row's
                        // entry.
                        final Map<String, JsonElement> values = new HashMap<>(bindings.globals());
                        values.putAll(generatedCollections.get(candidate).entries().get(candidate.index()));
                        return values;
                    }
                    return bindings.bindings(controllerScope(candidate));
                }
            }
            final UiBindings.Collection entries = collection(collection, scope);
            final Map<String, JsonElement> values = new HashMap<>(bindings.globals());
            values.putAll(entries.details());
            return values;
        }

        /**
         * Expands one control and its children into a node; returns null when the control is
         * ignored and throws on limit or format errors.
         */
        private JsonObject expand(final String reference, final JsonObject overrides,
                                  final Map<String, JsonElement> inherited, final UiBindings.Scope scope,
                                  final ManualGrid parentGrid, final int depth) {
            // The counter is session-wide, so a wide tree hits the limit as surely as a deep one;
            // depth is capped at 64.
            if (++nodes > MAX_SCENE_NODES || depth > 64) {
                throw new IllegalArgumentException("UI scene exceeds limits");
            }
            final String resolvedName = substitute(reference, inherited);
            final String[] parts = resolvedName.split("@", 2);
            final String name = parts[0];
            // The part before '@' names the node; the part after, or the name itself, selects the
            // template.
            final String declaredBase = parts.length == 2 ? parts[1] : name;
            final String baseName = parts.length == 2 && !declaredBase.contains(".")
                    ? UiExpression.text(inherited.get("$__namespace")) + "." + declaredBase : declaredBase;
            final JsonObject base = template(baseName, requiredDefinitions);
            // A derived reference with a missing base throws; a bare name with no template becomes
            // an empty panel built from its overrides.
            if (base == null && parts.length == 2) throw new MissingControlException(baseName);
            JsonObject control = base == null ? new JsonObject() : base;
            merge(control, overrides);
            String namespace = base != null && baseName.contains(".")
                    ? baseName.substring(0, baseName.indexOf('.')) : "";
            // Each ancestor path of the parent, combined with this name, can hold a nested
            // definition: with paths ["common.panel", "hud.root_panel"] and name "label",
            // "common.panel/label" and "hud.root_panel/label" are checked.
            List<String> templatePaths = definitionPaths(baseName);
            final Set<String> instancePaths = new LinkedHashSet<>();
            final JsonElement ancestors = inherited.get("$__definition_paths");
            if (!name.isEmpty() && ancestors != null && ancestors.isJsonArray()) {
                for (final JsonElement ancestor : ancestors.getAsJsonArray()) {
                    final String path = ancestor.getAsString() + "/" + name;
                    instancePaths.add(path);
                    final Definition definition = definitions.get(path);
                    if (definition == null) continue;
                    requiredDefinitions.add(path);
                    // A nested definition without its own parent is merged over the control; one
                    // with a parent rebuilds the control from that template, re-applies the
                    // overrides and then merges the nested value.
                    if (definition.parent.isEmpty()) {
                        merge(control, definition.value);
                    } else {
                        control = template(definition.parent, requiredDefinitions);
                        if (control == null) throw new MissingControlException(definition.parent);
                        merge(control, overrides);
                        merge(control, definition.value);
                        templatePaths = definitionPaths(definition.parent);
                        namespace = definition.parent.substring(0, definition.parent.indexOf('.'));
                    }
                }
            }
            // Modifications run after every merge, so they act on the final arrays.
            applyModifications(control);
            final UiBindingValues values = new UiBindingValues(inherited);
            // Accumulates the names down the tree: an inherited "/root" and name "label" give
            // "/root/label", which keys retained bindings and grid windows.
            values.put("$__instance_path", new JsonPrimitive(
                    UiExpression.text(inherited.get("$__instance_path")) + "/" + name));
            final Set<String> paths = new LinkedHashSet<>(templatePaths);
            paths.addAll(instancePaths);
            // The combined template and instance paths are passed to children as their ancestor
            // paths.
            if (paths.size() > MAX_NODES) throw new IllegalArgumentException("UI definition path scope exceeds limits");
            final JsonArray pathScope = new JsonArray();
            paths.forEach(pathScope::add);
            values.put("$__definition_paths", pathScope);
            if (!namespace.isEmpty()) values.put("$__namespace", new JsonPrimitive(namespace));
            // Provisional values so declarations that read #visible or #enabled see true; both are
            // recomputed after binding.
            values.put("#visible", new JsonPrimitive(true));
            // A root with no inherited visibility counts as visible.
            final boolean parentVisible = !inherited.containsKey("$__effective_visible")
                    || UiExpression.truth(inherited.get("$__effective_visible"));
            values.put("#enabled", new JsonPrimitive(true));
            declarations(control, values);
            // Recorded so descendants that give a collection_index without a collection_name index
            // the same collection.
            if (control.has("collection_name")) {
                values.put("$__collection_name", resolveValue(control.get("collection_name"), values, 0));
            }
            final JsonElement collectionIndex = resolveValue(control.get("collection_index"), values, 0);
            final UiBindings.Scope selectedScope;
            if (parentGrid != null) {
                // In a manual grid an ignored child is dropped before its grid position is read.
                if (UiExpression.truth(resolveValue(control.get("ignored"), values, 0))) return null;
                final int[] position = integerPair(resolveValue(control.get("grid_position"), values, 0), "grid position");
                final int index;
                try {
                    // Row index is columns × y + x: three columns and grid_position [1, 2] give 7;
                    // overflow throws.
                    index = Math.addExact(Math.multiplyExact(parentGrid.columns(), position[1]), position[0]);
                } catch (final ArithmeticException overflow) {
                    throw new IllegalArgumentException("UI grid index exceeds its range", overflow);
                }
                // When the grid's collection is also the current row's, the new row becomes a
                // sibling of that row instead of a child.
                final UiBindings.Scope parent = scope != null && parentGrid.collection().equals(scope.collection())
                        ? scope.parent() : scope;
                selectedScope = scope(parentGrid.collection(), index, parent, scope);
                if (selectedScope == null) throw new IllegalArgumentException("Manual UI grid index is outside its collection");
            } else if (control.has("collection_index")) {
                // The index must be an integral number; 2.5 or a string throws.
                if (!collectionIndex.isJsonPrimitive() || !collectionIndex.getAsJsonPrimitive().isNumber()
                        || collectionIndex.getAsDouble() != collectionIndex.getAsInt()) {
                    throw new IllegalArgumentException("Invalid UI collection index");
                }
                // The collection comes from collection_name, then an inherited $__collection_name,
                // then the current row's collection, then the default collection.
                final String collection = control.has("collection_name")
                        ? UiExpression.text(resolveValue(control.get("collection_name"), values, 0))
                        : values.containsKey("$__collection_name")
                        ? UiExpression.text(values.get("$__collection_name"))
                        : scope == null ? bindings.defaultCollection() : scope.collection();
                // An index into the current collection selects a sibling row.
                final UiBindings.Scope parent = scope != null && collection.equals(scope.collection())
                        ? scope.parent() : scope;
                // An out-of-range index yields a null scope, so the control binds without any row.
                selectedScope = scope(collection, collectionIndex.getAsInt(), parent, scope);
            } else {
                selectedScope = scope;
            }
            // The previous row's variables are removed before the selected row's are added, so a
            // row switch cannot leak stale variables.
            bindings.variables(controllerScope(scope)).keySet().forEach(values::remove);
            values.putAll(bindings.variables(controllerScope(selectedScope)));
            if (selectedScope != null && generatedCollections.containsKey(selectedScope)) {
                values.put("#collection_index", new JsonPrimitive(selectedScope.index()));
            }
            if (control.has("collection_length")) {
                values.put("#collection_length", resolveValue(control.get("collection_length"), values, 0));
            }
            // The real #visible, #enabled, #alpha and #propagateAlpha are read from the control
            // after the row is chosen, defaulting to true, true, 1 and false.
            values.put("#visible", control.has("visible") ? resolveValue(control.get("visible"), values, 0) : new JsonPrimitive(true));
            values.put("#enabled", control.has("enabled") ? resolveValue(control.get("enabled"), values, 0) : new JsonPrimitive(true));
            values.put("#alpha", control.has("alpha") ? resolveValue(control.get("alpha"), values, 0) : new JsonPrimitive(1));
            values.put("#propagateAlpha", control.has("propagate_alpha")
                    ? resolveValue(control.get("propagate_alpha"), values, 0) : new JsonPrimitive(false));
            final Set<String> bound = bind(control, name, values, selectedScope);
            final String componentAlias = UiExpression.text(resolveValue(
                    control.get("toggle_view_binding_name"), values, 0));
            // Component state, keyed by toggle_view_binding_name or by the control name, overrides
            // bound values and counts as bound.
            final Map<String, JsonElement> componentState = bindings
                    .controlBindings(componentAlias.isEmpty() ? name : componentAlias);
            values.putAll(componentState);
            bound.addAll(componentState.keySet());
            // Effective visibility also requires every ancestor to be visible.
            final boolean visible = parentVisible && UiExpression.truth(values.get("#visible"));
            values.put("$__effective_visible", new JsonPrimitive(visible));
            // Later siblings may bind against this control after this branch has returned.
            final Map<String, JsonElement> registered = values.snapshot();
            // The session-wide map keeps the last control with a name, while each sibling level
            // keeps the first.
            controls.put(name, registered);
            for (final Map<String, Map<String, JsonElement>> siblings : siblingScopes) {
                siblings.putIfAbsent(name, registered);
            }
            final String toggleAlias = UiExpression.text(resolveValue(
                    control.get("toggle_view_binding_name"), values, 0));
            // A toggle alias registers the same snapshot under a second name.
            if (!toggleAlias.isEmpty()) controls.put(toggleAlias, registered);

            // Ignored controls are still registered above, so other controls can bind to them.
            if (UiExpression.truth(resolveValue(control.get("ignored"), values, 0))) return null;

            // Set by children() for state controls of toggles and sliders.
            final boolean stateBranch = UiExpression.truth(inherited.get("$__state_branch"));
            final JsonObject node = new JsonObject();
            node.addProperty("name", name);
            // Copies the resolved authored properties; text_box_name is resolved as property data
            // so a '#' string stays literal.
            for (final Map.Entry<String, JsonElement> entry : control.entrySet()) {
                if (entry.getKey().startsWith("$") || Set.of("bindings", "variables", "controls",
                        "factory", "property_bag", "modifications").contains(entry.getKey())) continue;
                node.add(entry.getKey(), resolveValue(entry.getValue(), values, 0,
                        entry.getKey().equals("text_box_name")));
            }
            for (final String property : List.of("text", "hover_text", "texture", "texture_file_system", "visible", "enabled", "alpha", "clip_ratio",
                    "collection_length", "maximum_grid_items", "toggle_state", "slider_value", "slider_steps", "slider_text",
                    "text_edit_box_text", "item_id_aux", "touch_progress_bar_visible", "progress_bar_visible", "progress_bar_total_amount",
                    "progress_bar_current_amount", "disabled_filter_visible", "filtered_light_multiplier")) {
                // A property is taken from its bound value when it was bound, when
                // collection_length is authored, or always for visible, enabled and alpha.
                if (values.containsKey("#" + property) && (bound.contains("#" + property)
                        || property.equals("collection_length") && control.has(property)
                        || Set.of("visible", "enabled", "alpha").contains(property))) {
                    final JsonElement authored = control.get(property);
                    // Authored text that starts with '#', '$' or '(' was already resolved above
                    // and is not overwritten.
                    if (property.equals("text") && authored != null && authored.isJsonPrimitive()
                            && authored.getAsJsonPrimitive().isString()
                            && Set.of('#', '$', '(').contains(authored.getAsString().isEmpty()
                            ? ' ' : authored.getAsString().charAt(0))) continue;
                    final JsonElement value = values.get("#" + property);
                    // A collection_length bound to an array is reported as the array's size.
                    node.add(property, property.equals("collection_length") && value.isJsonArray()
                            ? new JsonPrimitive(value.getAsJsonArray().size()) : value);
                }
            }
            node.add("propagate_alpha", values.get("#propagateAlpha"));
            // Every bound property is reported with its final value in the node's property bag.
            if (!bound.isEmpty()) {
                final JsonObject eventProperties = new JsonObject();
                for (final String property : bound) eventProperties.add(property, values.get(property));
                node.add("property_bag", eventProperties);
            }
            // Overwrites the bound #visible with the effective visibility that includes ancestors.
            node.addProperty("visible", visible);
            // State branches also report their own visibility, since they are expanded even while
            // hidden.
            if (stateBranch) node.addProperty("visible_when_active", UiExpression.truth(values.get("#visible")));
            if (!node.has("type")) node.addProperty("type", "panel");
            // Only images, buttons and toggles keep a texture.
            if (!Set.of("image", "button", "toggle").contains(string(node, "type"))) {
                node.remove("texture");
                node.remove("texture_file_system");
            }
            if ("grid".equals(string(node, "type")) && control.has("grid_dimension_binding")) {
                final JsonElement dimensions = resolveValue(control.get("grid_dimension_binding"), values, 0);
                if (!dimensions.isJsonArray()) {
                    throw new IllegalArgumentException("Missing UI grid dimension binding");
                }
                // The bound dimensions must be a pair of non-negative integers before they replace
                // grid_dimensions.
                integerPair(dimensions, "bound grid dimensions");
                node.add("grid_dimensions", dimensions);
            }
            if (node.has("texture")) {
                final String texture = UiExpression.text(node.get("texture"));
                // A URL texture must be an https URL of at most 8192 characters with a host and
                // without user info or fragment; a malformed URL also throws through URI.create.
                if (!texture.isEmpty() && "url".equals(string(node, "texture_file_system"))) {
                    final URI source = URI.create(texture);
                    if (texture.length() > 8192 || !"https".equalsIgnoreCase(source.getScheme())
                            || source.getHost() == null || source.getUserInfo() != null || source.getFragment() != null) {
                        throw new IllegalArgumentException("Unsupported UI texture URL");
                    }
                } else if (texture.isEmpty() || !safePath(texture)) {
                    // An empty texture is left as it is; a non-empty unsafe path throws.
                    if (!texture.isEmpty()) throw new IllegalArgumentException("Unsupported UI texture path");
                } else {
                    // A safe path becomes its content-derived id, and metadata sharing its
                    // basename is attached.
                    node.addProperty("texture", resolvedTextureId(texture));
                    final JsonObject properties = textureMetadata(texture);
                    if (properties != null) {
                        // Aseprite metadata takes precedence over nineslice data.
                        if (properties.has("meta") && !properties.get("meta").isJsonNull()) {
                            node.add("aseprite", UiAsepriteMetadata.resolve(properties));
                        } else {
                            for (final String property : List.of("nineslice_size", "base_size")) {
                                if (properties.has(property)) node.add(property, properties.get(property));
                            }
                        }
                    }
                }
            }
            final JsonArray animationRoots = new JsonArray();
            final JsonArray animationTracks = new JsonArray();
            final Map<String, Integer> animationIndices = new LinkedHashMap<>();
            // A property whose value starts with '@' names an animation; it becomes a track chain
            // and the property is removed from the node.
            for (final String property : List.of("alpha", "offset", "size", "color", "uv")) {
                final JsonElement animationReference = node.get(property);
                if (animationReference != null && animationReference.isJsonPrimitive()
                        && animationReference.getAsJsonPrimitive().isString()
                        && animationReference.getAsString().startsWith("@")) {
                    // A missing animation here propagates and drops the whole control, unlike a
                    // missing entry in anims.
                    final int root = animation(animationReference.getAsString(), values, animationTracks,
                            animationIndices);
                    // Roots are deduplicated, so two properties naming the same animation share
                    // one root.
                    if (!animationRoots.asList().contains(new JsonPrimitive(root))) animationRoots.add(root);
                    node.remove(property);
                }
            }
            if (node.has("anims") && node.get("anims").isJsonArray()) {
                for (final JsonElement animationReference : node.getAsJsonArray("anims")) {
                    if (!animationReference.isJsonPrimitive() || !animationReference.getAsJsonPrimitive().isString()) continue;
                    final int trackCount = animationTracks.size();
                    try {
                        final int root = animation(animationReference.getAsString(), values, animationTracks,
                                animationIndices);
                        if (!animationRoots.asList().contains(new JsonPrimitive(root))) animationRoots.add(root);
                    } catch (final MissingControlException missing) {
                        // Roll back the tracks added by a broken reference.
                        while (animationTracks.size() > trackCount) {
                            animationTracks.remove(animationTracks.size() - 1);
                        }
                        animationIndices.values().removeIf(index -> index >= trackCount);
                        missingTemplates.add(missing.getMessage());
                    }
                }
            }
            if (!animationRoots.isEmpty()) {
                final JsonObject program = new JsonObject();
                program.add("roots", animationRoots);
                program.add("tracks", animationTracks);
                node.add("animation_program", program);
            }
            // Labels translate text; custom hover text renderers translate hover_text; other types
            // skip translation.
            final String textProperty = "label".equals(string(node, "type")) ? "text"
                    : "custom".equals(string(node, "type")) && "hover_text_renderer".equals(string(node, "renderer")) ? "hover_text" : "";
            if (!textProperty.isEmpty() && node.has(textProperty) && !node.get(textProperty).isJsonNull()) {
                final String text = UiExpression.text(node.get(textProperty));
                // Text is translated unless localize is present and false.
                final String localized = node.has("localize") && !UiExpression.truth(node.get("localize"))
                        ? text : translator.apply(text);
                // Text ends at the first NUL character.
                final int terminator = localized.indexOf('\0');
                final String bounded = terminator < 0 ? localized : localized.substring(0, terminator);
                node.addProperty(textProperty, bounded);
                // The text is already translated.
                node.addProperty("localize", false);
                // Also emits a text component built with the current formatting colors.
                node.add(textProperty + "_component", TextUtil.textComponentToGson(
                        TextUtil.stringToTextComponent(bounded, formattingColors)));
            }
            // Removed first so the scale appears only when the font check below adds it again.
            node.remove("font_origin_scale");
            final String font = fonts.id(string(node, "font_type"), string(node, textProperty));
            if (font != null) {
                node.addProperty("font", font);
                // The scale and line height are added only when the font chosen for this text
                // equals the id given for the font type alone.
                if (font.equals(fonts.id(string(node, "font_type")))) node.addProperty("font_origin_scale", 1.5D);
                final Double lineHeight = JsonUiProgram.this.fonts.lineHeight(string(node, "font_type"));
                if (lineHeight != null && font.equals(JsonUiProgram.this.fonts.id(string(node, "font_type")))) {
                    node.addProperty("font_line_height", lineHeight);
                }
            }
            bindings.decorate(node, control, values, controllerScope(selectedScope));
            final JsonArray children = new JsonArray();
            // Hidden controls emit no children, except state branches, which stay expanded so they
            // can appear when active.
            if (!visible && !stateBranch) {
                node.add("children", children);
                return node;
            }
            // A fresh sibling map per level lets children bind to siblings registered before them;
            // it is popped even when a child throws.
            siblingScopes.push(new HashMap<>());
            try {
                expandChildren(control, node, children, values, selectedScope, depth);
            } finally {
                siblingScopes.pop();
            }
            node.add("children", children);
            return node;
        }

        /**
         * Adds children in a fixed order: authored controls, then factory output, then template
         * grid cells unless a factory supplies the cells.
         */
        private void expandChildren(final JsonObject control, final JsonObject node, final JsonArray children,
                                    final Map<String, JsonElement> values, final UiBindings.Scope selectedScope,
                                    final int depth) {
            final JsonElement childControls = resolveValue(control.get("controls"), values, 0);
            if (childControls.isJsonArray()) {
                children(childControls.getAsJsonArray(), children, values, selectedScope, depth,
                        stateControls(node), manualGrid(node));
            } else if (!childControls.isJsonNull()) {
                // A controls value that is neither an array nor null throws.
                throw new IllegalArgumentException("Invalid UI controls collection");
            }
            final boolean templateGrid = "grid".equals(string(control, "type")) && control.has("grid_item_template");
            final JsonObject factory = control.has("factory") && control.get("factory").isJsonObject()
                    ? control.getAsJsonObject("factory") : null;
            final JsonElement factoryIds = factory == null
                    ? JsonNull.INSTANCE : resolveValue(factory.get("control_ids"), values, 0);
            // A factory supplies the grid's cells when it names a control or has a non-empty
            // control_ids map.
            final boolean factoryOwnsCells = factory != null
                    && (factory.has("control_name") || factoryIds.isJsonObject() && !factoryIds.getAsJsonObject().isEmpty());
            if (factory != null) {
                // A template grid whose factory names a control repeats that control over the
                // grid's collection.
                if (templateGrid && factory.has("control_name")) {
                    node.addProperty("factory_name", UiExpression.text(resolveValue(
                            factory.get("name"), values, 0)));
                    gridCollection(UiExpression.text(resolveValue(factory.get("control_name"), values, 0)),
                            node, children, values, selectedScope, depth);
                } else {
                    factory(factory, node, children, values, selectedScope, depth);
                }
            }
            // A control of factory type is its own factory.
            if ("factory".equals(string(control, "type"))
                    && (control.has("control_ids") || control.has("control_name"))) {
                factory(control, node, children, values, selectedScope, depth);
            }
            if (templateGrid && !factoryOwnsCells) {
                gridCollection(UiExpression.text(resolveValue(control.get("grid_item_template"), values, 0)),
                        node, children, values, selectedScope, depth);
            }
        }

        /**
         * Turns an animation and its "next" successors into linked tracks, returning the index of
         * the first; a chain that reaches an already built track links to it and stops.
         */
        private int animation(final String reference, final Map<String, JsonElement> values, final JsonArray tracks,
                              final Map<String, Integer> indices) {
            String next = animationName(reference, UiExpression.text(values.get("$__namespace")));
            // An animation built earlier for this node reuses its index; otherwise its track will
            // be appended next.
            final int root = indices.getOrDefault(next, tracks.size());
            JsonObject previous = null;
            while (!next.isEmpty()) {
                final Integer existing = indices.get(next);
                if (existing == null) {
                    // A node holds at most 256 tracks across all its animations.
                    if (tracks.size() >= 256) throw new IllegalArgumentException("UI animation graph exceeds track limit");
                    final JsonObject definition = template(next, requiredDefinitions);
                    if (definition == null) throw new MissingControlException(next);
                    final Map<String, JsonElement> animated = new HashMap<>(values);
                    // Each track resolves with the animation's own declarations over the node's
                    // values.
                    declarations(definition, animated);
                    final JsonObject track = new JsonObject();
                    for (final Map.Entry<String, JsonElement> entry : definition.entrySet()) {
                        if (!entry.getKey().startsWith("$")) {
                            track.add(entry.getKey(), resolveValue(entry.getValue(), animated, 0));
                        }
                    }
                    final int index = tracks.size();
                    indices.put(next, index);
                    if (previous != null) previous.addProperty("next_index", index);
                    tracks.add(track);
                    final String successor = string(track, "next");
                    // An unqualified successor uses the current animation's namespace:
                    // "@hud.fade_in" with next "@fade_out" gives tracks hud.fade_in (next_index 1)
                    // and hud.fade_out.
                    next = successor.isEmpty() ? "" : animationName(successor, next.substring(0, next.indexOf('.')));
                    previous = track;
                } else {
                    if (previous != null) previous.addProperty("next_index", existing);
                    break;
                }
            }
            return root;
        }

        /**
         * Drops a leading '@' and prefixes the namespace when the name is unqualified.
         */
        private static String animationName(final String reference, final String namespace) {
            final String name = reference.startsWith("@") ? reference.substring(1) : reference;
            return name.contains(".") ? name : namespace + "." + name;
        }

        /**
         * A missing template drops just this child and is recorded, leaving its siblings intact.
         */
        private JsonObject expandChild(final String reference, final JsonObject overrides,
                                       final Map<String, JsonElement> inherited, final UiBindings.Scope scope,
                                       final ManualGrid parentGrid, final int depth) {
            try {
                return expand(reference, overrides, inherited, scope, parentGrid, depth);
            } catch (final MissingControlException missing) {
                missingTemplates.add(missing.getMessage());
                return null;
            }
        }

        /**
         * Expands each entry of each child object in order; non-object children or controls throw.
         */
        private void children(final JsonArray input, final JsonArray output, final Map<String, JsonElement> values,
                              final UiBindings.Scope scope, final int depth, final Set<String> stateControls,
                              final ManualGrid grid) {
            for (final JsonElement element : input) {
                if (!element.isJsonObject()) throw new IllegalArgumentException("Invalid UI child");
                for (final Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                    if (!entry.getValue().isJsonObject()) throw new IllegalArgumentException("Invalid UI control");
                    // The substituted name before '@' decides whether the child is a state
                    // control.
                    final String name = substitute(entry.getKey(), values).split("@", 2)[0];
                    final Map<String, JsonElement> context;
                    if (stateControls.contains(name)) {
                        context = new HashMap<>(values);
                        context.put("$__state_branch", new JsonPrimitive(true));
                    } else {
                        context = values;
                    }
                    final JsonObject child = expandChild(entry.getKey(), entry.getValue().getAsJsonObject(), context,
                            scope, grid, depth + 1);
                    if (child != null) output.add(child);
                }
            }
        }

        /**
         * Only a grid with a collection and no item template is manual; its column count is the
         * first dimension, and missing dimensions give 0 columns, so the index is just x.
         */
        private static ManualGrid manualGrid(final JsonObject node) {
            if (!"grid".equals(string(node, "type")) || !string(node, "grid_item_template").isEmpty()
                    || string(node, "collection_name").isEmpty()) return null;
            return new ManualGrid(string(node, "collection_name"),
                    integerPair(node.get("grid_dimensions"), "grid dimensions")[0]);
        }

        /**
         * Null gives [0, 0]; otherwise exactly two non-negative integral numbers that fit in an
         * int, so [2.0, 3] passes and [2.5, 3] throws.
         */
        private static int[] integerPair(final JsonElement value, final String property) {
            if (value == null || value.isJsonNull()) return new int[] {0, 0};
            if (!value.isJsonArray() || value.getAsJsonArray().size() != 2) {
                throw new IllegalArgumentException("Invalid UI " + property);
            }
            final int[] pair = new int[2];
            for (int axis = 0; axis < 2; axis++) {
                final JsonElement number = value.getAsJsonArray().get(axis);
                if (!number.isJsonPrimitive() || !number.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Invalid UI " + property);
                }
                try {
                    pair[axis] = number.getAsBigDecimal().intValueExact();
                } catch (final ArithmeticException malformed) {
                    throw new IllegalArgumentException("Invalid UI " + property, malformed);
                }
                if (pair[axis] < 0) throw new IllegalArgumentException("Invalid UI " + property);
            }
            return pair;
        }

        /**
         * Names the child controls that draw a toggle's or slider's states, read from the node's
         * properties for that type.
         */
        private static Set<String> stateControls(final JsonObject node) {
            final List<String> properties = switch (string(node, "type")) {
                case "toggle" -> List.of("checked_control", "unchecked_control", "checked_hover_control",
                        "unchecked_hover_control", "checked_locked_control", "unchecked_locked_control",
                        "checked_locked_hover_control", "unchecked_locked_hover_control");
                case "slider" -> List.of("default_control", "hover_control");
                case "slider_box" -> List.of("default_control", "hover_control", "locked_control", "indent_control");
                default -> List.of();
            };
            final Set<String> names = new HashSet<>();
            for (final String property : properties) {
                final String name = string(node, property);
                if (!name.isEmpty()) names.add(name);
            }
            return names;
        }

        /**
         * Adds factory output: instances from the bindings when they exist, otherwise children
         * chosen through control_ids or repeated from control_name.
         */
        private void factory(final JsonObject factory, final JsonObject node, final JsonArray children,
                             final Map<String, JsonElement> values, final UiBindings.Scope scope, final int depth) {
            final JsonElement controlIds = resolveValue(factory.get("control_ids"), values, 0);
            node.addProperty("factory_name", UiExpression.text(resolveValue(factory.get("name"), values, 0)));
            // Instances are looked up under the factory name, or under the node name when the
            // factory has none.
            final String name = string(node, "factory_name").isEmpty() ? string(node, "name") : string(node, "factory_name");
            final List<UiFactoryInstances.Instance> instances = bindings.factoryInstances(name, controllerScope(scope));
            if (instances != null) {
                node.addProperty("factory_name", name);
                final Set<Long> identities = new HashSet<>();
                final JsonElement maximum = resolveValue(factory.get("max_children_size"), values, 0);
                int start = 0;
                if (!maximum.isJsonNull()) {
                    if (!maximum.isJsonPrimitive() || !maximum.getAsJsonPrimitive().isNumber()
                            || maximum.getAsDouble() != maximum.getAsInt() || maximum.getAsInt() < 0
                            || maximum.getAsInt() > MAX_NODES) {
                        throw new IllegalArgumentException("Invalid UI factory child limit");
                    }
                    // Keeps the newest instances: ten instances with a limit of four start at
                    // index 6.
                    start = Math.max(0, instances.size() - maximum.getAsInt());
                }
                for (final UiFactoryInstances.Instance instance : instances.subList(start, instances.size())) {
                    // Two instances with one id throw.
                    if (!identities.add(instance.id())) {
                        throw new IllegalArgumentException("Duplicate UI factory creation identity");
                    }
                    factoryInstance(factory, children, values, scope, depth, instance);
                }
                return;
            }
            if (!factory.has("control_name")) {
                if (controlIds.isJsonObject()) {
                    final JsonObject ids = controlIds.getAsJsonObject();
                    // A factory-type control picks a single child from control_ids by the
                    // bindings' factory key.
                    if ("factory".equals(string(node, "type"))) {
                        final JsonElement selected = ids.get(bindings.factoryKey());
                        if (selected != null) {
                            final JsonObject child = expandChild(UiExpression.text(resolveValue(selected, values, 0)),
                                    new JsonObject(), values, scope, null, depth + 1);
                            if (child != null) children.add(child);
                        }
                        return;
                    }
                    // Otherwise the ids map each collection entry's text to a template, with
                    // collection_length holding either the entries or the name of a variable that
                    // holds them.
                    final JsonElement collection = node.has("collection_length") ? values.get("#collection_length")
                            : bindings.globals().get("#collection_length");
                    final JsonElement entries = collection != null && collection.isJsonArray() ? collection
                            : values.get(UiExpression.text(collection));
                    if (entries != null && entries.isJsonArray()) {
                        final List<UiBindings.Scope> rows = collectionScopes(string(node, "collection_name"),
                                scope, entries.getAsJsonArray().size());
                        int index = 0;
                        for (final JsonElement entry : entries.getAsJsonArray()) {
                            final int elementIndex = index++;
                            final JsonElement selected = ids.get(UiExpression.text(entry));
                            // Entries without a template are skipped, but their position still
                            // counts toward each row's index.
                            if (selected == null) continue;
                            final Map<String, JsonElement> context = new HashMap<>(values);
                            context.put("#collection_index", new JsonPrimitive(elementIndex));
                            final JsonObject child = expandChild(UiExpression.text(resolveValue(selected, values, 0)),
                                    new JsonObject(), context, rows.get(elementIndex), null, depth + 1);
                            if (child != null) children.add(child);
                        }
                    }
                }
                return;
            }
            final String reference = UiExpression.text(resolveValue(factory.get("control_name"), values, 0));
            if ("factory".equals(string(node, "type"))) {
                final JsonObject child = expandChild(reference, new JsonObject(), values, scope, null, depth + 1);
                if (child != null) children.add(child);
                return;
            }
            final JsonElement length = node.has("collection_length") ? values.get("#collection_length")
                    : bindings.globals().get("#collection_length");
            // A non-factory node repeats control_name over its collection, counting rows from
            // #collection_length when it is present.
            collection(reference, children, values, scope, string(node, "collection_name"), depth,
                    length == null ? null : collectionCount(length));
        }

        /**
         * Expands one factory instance as a child, with its '$' properties as variables and all
         * its properties bound inside it.
         */
        private void factoryInstance(final JsonObject factory, final JsonArray children,
                                     final Map<String, JsonElement> values, final UiBindings.Scope scope,
                                     final int depth, final UiFactoryInstances.Instance instance) {
            final JsonObject properties = instance.properties();

            // The template comes from control_name, or from control_ids keyed by the instance's control_id.
            final JsonElement controlIds = resolveValue(factory.get("control_ids"), values, 0);
            final JsonElement template;
            if (factory.has("control_name")) {
                template = factory.get("control_name");
            } else if (controlIds.isJsonObject() && properties.has("control_id")) {
                template = controlIds.getAsJsonObject()
                        .get(properties.get("control_id").getAsString());
            } else {
                return;
            }
            if (template == null) return;

            // This resolution only checks whether the bindings allow the control; the reference is
            // resolved again below with the instance's variables.
            final String[] reference = substitute(UiExpression.text(resolveValue(template, values, 0)), values).split("@", 2);
            final String declared = reference[reference.length - 1];
            if (!bindings.createsFactoryControl(declared.contains(".")
                    ? declared : UiExpression.text(values.get("$__namespace")) + "." + declared)) return;
            final Map<String, JsonElement> context = new HashMap<>(values);
            properties.entrySet().stream().filter(entry -> entry.getKey().startsWith("$"))
                    .forEach(entry -> context.put(entry.getKey(), entry.getValue()));
            context.put("$__factory_instance", new JsonPrimitive(instance.id()));

            final Map<String, JsonElement> previousProperties = factoryProperties;
            final Map<String, Map<String, JsonElement>> previousControls = controls;
            factoryProperties = new HashMap<>();
            properties.entrySet().forEach(entry -> factoryProperties.put(entry.getKey(), entry.getValue()));
            // Controls registered inside this instance do not leak to the caller.
            controls = new HashMap<>(previousControls);
            try {
                final JsonObject child = expandChild(UiExpression.text(resolveValue(template, context, 0)),
                        new JsonObject(), context, scope, null, depth + 1);
                if (child != null) {
                    // The child is tagged with the instance id and, when given, renamed to the
                    // instance name.
                    child.addProperty("factory_instance_id", instance.id());
                    if (!instance.name().isEmpty()) child.addProperty("name", instance.name());
                    children.add(child);
                }
            } finally {
                factoryProperties = previousProperties;
                controls = previousControls;
            }
        }

        private void collection(final String template, final JsonArray children, final Map<String, JsonElement> values,
                                final UiBindings.Scope scope, final String collection, final int depth) {
            collection(template, children, values, scope, collection, depth, null);
        }

        /**
         * Repeats an item template over the grid's collection, limited by the grid's dimensions or
         * item limits, and emits only a window of cells when the bindings request one.
         */
        private void gridCollection(final String reference, final JsonObject node, final JsonArray children,
                                    final Map<String, JsonElement> values, final UiBindings.Scope scope, final int depth) {
            final String namespace = UiExpression.text(values.get("$__namespace"));
            final String template = reference.contains(".") || namespace.isEmpty()
                    ? reference : namespace + "." + reference;
            final String declaredCollection = string(node, "collection_name");
            final String collection = declaredCollection.isEmpty()
                    ? bindings.defaultCollection() : declaredCollection;
            // Dimensions bound the cell count only without rescaling; both axes must be positive.
            final int[] declaredDimensions = node.has("grid_dimensions")
                    && Set.of("", "none").contains(string(node, "grid_rescaling_type"))
                    ? integerPair(node.get("grid_dimensions"), "grid dimensions") : null;
            final boolean fixedDimensions = declaredDimensions != null
                    && declaredDimensions[0] > 0 && declaredDimensions[1] > 0;
            Integer limit = node.has("collection_length") && !node.get("collection_length").isJsonNull()
                    ? collectionCount(node.get("collection_length")) : null;
            // Without fixed dimensions, maximum_grid_items caps the count; rescaling grids without
            // that cap get no cells.
            if (!fixedDimensions && node.has("maximum_grid_items") && !node.get("maximum_grid_items").isJsonNull()) {
                limit = Math.min(limit == null ? collection(collection, scope).entries().size() : limit,
                        collectionCount(node.get("maximum_grid_items")));
            } else if (!fixedDimensions && Set.of("horizontal", "vertical").contains(string(node, "grid_rescaling_type"))) {
                limit = 0;
            }
            if (fixedDimensions) {
                // Fixed dimensions cap the count at x × y, also capped at 8192: [3, 4] with 20
                // entries gives 12 cells.
                final int capacity = (int) Math.min((long) MAX_NODES,
                        (long) declaredDimensions[0] * declaredDimensions[1]);
                limit = Math.min(limit == null ? collection(collection, scope).entries().size() : limit, capacity);
            }
            final String key = UiExpression.text(values.get("$__instance_path"));
            // A null window means every row is expanded as an ordinary child.
            final UiBindings.Window window = bindings.window(key, collection, controllerScope(scope));
            final List<UiBindings.Scope> rows = collectionScopes(collection, scope, limit);
            final UiRetainedBindings retainedBindings = bindings.retainedBindings();
            if (retainedBindings != null) {
                final JsonElement instance = values.get("$__factory_instance");
                // Retained state for this grid is resized to the current row count, keyed per
                // factory instance when inside one.
                retainedBindings.resizeCollection(key, collection, scope,
                        instance == null ? "" : "|" + UiExpression.text(instance), rows.size());
            }
            if (window == null) {
                collection(template, children, values, rows, depth);
                return;
            }
            if (rows.isEmpty()) return;
            // Windowing is supported only for horizontal rescaling with no declared dimensions, no
            // vertical fill and no children before the cells.
            if ("horizontal".equals(string(node, "grid_rescaling_type")) && !node.has("grid_dimensions")
                    && !"vertical".equals(string(node, "grid_fill_direction")) && children.isEmpty()) {
                final Set<String> rowBindings = new HashSet<>();
                for (final Map<String, JsonElement> entry : collection(collection, scope).entries()) {
                    rowBindings.addAll(entry.keySet());
                }
                rowBindings.add("#collection_index");
                final JsonObject cell = template(template, requiredDefinitions);
                if (cell == null) throw new MissingControlException(template);
                // Cell geometry must not depend on row bindings.
                final Map<String, JsonElement> dimensions = new HashMap<>(values);
                declarations(cell, dimensions);
                for (final String property : List.of("size", "min_size", "max_size", "offset")) {
                    // Each geometry property must not read row values, directly or through
                    // template variables.
                    if (rowDependent(cell.get(property), cell, values, rowBindings, new HashSet<>())) {
                        throw new IllegalArgumentException("Windowed UI grid has row-dependent cell geometry");
                    }
                }
                final JsonElement size = resolveValue(cell.get("size"), dimensions, 0);
                // Cells need a fixed positive size, no size bounds and a zero or absent offset.
                if (fixedPair(size, true) && !cell.has("min_size") && !cell.has("max_size")
                        && (!cell.has("offset")
                        || zeroPair(resolveValue(cell.get("offset"), dimensions, 0)))) {
                    // The start is clamped to the last row: 50 rows with a window at 60 for 10
                    // give start 49 and count 1.
                    final int start = Math.min(window.start(), Math.max(0, rows.size() - 1));
                    final int end = Math.min(rows.size(), start + window.count());
                    node.addProperty("collection_window_key", key);
                    node.addProperty("collection_size", rows.size());
                    node.addProperty("collection_start", start);
                    node.addProperty("collection_count", end - start);
                    // The retained range is clamped to the rows that exist.
                    if (window.retainedCount() > 0) {
                        final int retained = Math.min(window.retainedStart(), rows.size() - 1);
                        node.addProperty("collection_retained_start", retained);
                        node.addProperty("collection_retained_count",
                                Math.min(window.retainedCount(), rows.size() - retained));
                    }
                    node.add("collection_cell_size", size);
                    for (final int index : window.indices(rows.size())) {
                        final UiBindings.Scope childScope = rows.get(index);
                        final Map<String, JsonElement> context = new HashMap<>(values);
                        context.put("#collection_index", new JsonPrimitive(childScope.index()));
                        final JsonObject child = expandChild(template, new JsonObject(), context,
                                childScope, null, depth + 1);
                        // Each expanded cell must keep the declared size and its own row index.
                        if (child == null || !child.get("size").equals(size)) {
                            throw new IllegalArgumentException("Windowed UI grid cell geometry changed");
                        }
                        if (child.has("collection_index")
                                && child.get("collection_index").getAsInt() != childScope.index()) {
                            throw new IllegalArgumentException("Windowed UI grid redirects its cell collection index");
                        }
                        child.addProperty("collection_index", childScope.index());
                        children.add(child);
                    }
                    return;
                }
                throw new IllegalArgumentException("Windowed UI grid requires fixed cell dimensions");
            }
            throw new IllegalArgumentException("Unsupported windowed UI grid geometry");
        }

        /**
         * A pair of finite numbers up to 16384; positive mode rejects values that round to zero as
         * floats, and non-negative mode accepts zero.
         */
        private static boolean fixedPair(final JsonElement value, final boolean positive) {
            if (value == null || !value.isJsonArray() || value.getAsJsonArray().size() != 2) return false;
            for (final JsonElement axis : value.getAsJsonArray()) {
                if (!axis.isJsonPrimitive() || !axis.getAsJsonPrimitive().isNumber()) return false;
                final double number = axis.getAsDouble();
                if (!Double.isFinite(number) || (positive ? !(((float) number) > 0.0F)
                        : number < 0.0D) || number > 16384.0D) return false;
            }
            return true;
        }

        private static boolean zeroPair(final JsonElement value) {
            return fixedPair(value, false) && value.getAsJsonArray().asList().stream()
                    .allMatch(axis -> axis.getAsDouble() == 0.0D);
        }

        /**
         * True when the value references a row binding, directly or through '$' variables of the
         * control or inherited values; visited stops repeated variables.
         */
        private boolean rowDependent(final JsonElement value, final JsonObject control,
                                     final Map<String, JsonElement> inherited, final Set<String> rowBindings,
                                     final Set<String> visited) {
            if (value == null || value.isJsonNull()) return false;
            if (value.isJsonArray()) {
                for (final JsonElement child : value.getAsJsonArray()) {
                    if (rowDependent(child, control, inherited, rowBindings, visited)) return true;
                }
                return false;
            }
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) return false;
            final String expression = value.getAsString();
            final Matcher names = BINDING_REFERENCE.matcher(expression);
            while (names.find()) {
                final String name = names.group();
                if (rowBindings.contains(name)) return true;
                if (name.startsWith("$") && visited.add(name)) {
                    // A template variable may be an alias for a row-scoped binding value.
                    final JsonElement declaration = control.has(name) ? control.get(name)
                            : control.has(name + "|default") ? control.get(name + "|default")
                            : inherited.get(name);
                    if (rowDependent(declaration, control, inherited, rowBindings, visited)) return true;
                    // A variable set can supply the name, and both its value and its requires
                    // condition are checked.
                    if (control.has("variables")) {
                        final JsonElement variants = control.get("variables");
                        final List<JsonElement> sets = variants.isJsonArray()
                                ? variants.getAsJsonArray().asList() : List.of(variants);
                        for (final JsonElement variant : sets) {
                            if (!variant.isJsonObject()) continue;
                            final JsonObject variables = variant.getAsJsonObject();
                            if ((variables.has(name) || variables.has(name + "|default"))
                                    && (rowDependent(variables.has(name) ? variables.get(name)
                                    : variables.get(name + "|default"), control, inherited, rowBindings, visited)
                                    || rowDependent(variables.get("requires"), control, inherited, rowBindings, visited))) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Arrays count their elements; numbers count only when written as plain integers, so 3.5
         * or 1e2 give 0; negatives give 0 and values past int range throw.
         */
        private static int collectionCount(final JsonElement value) {
            if (value.isJsonArray()) return value.getAsJsonArray().size();
            if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()
                    || !value.getAsString().matches("-?(0|[1-9][0-9]*)")) return 0;
            try {
                return Math.max(0, value.getAsBigDecimal().intValueExact());
            } catch (final ArithmeticException overflow) {
                throw new IllegalArgumentException("UI collection count exceeds its range", overflow);
            }
        }

        private void collection(final String template, final JsonArray children, final Map<String, JsonElement> values,
                                final UiBindings.Scope scope, final String collection, final int depth,
                                final Integer count) {
            collection(template, children, values, collectionScopes(collection, scope, count), depth);
        }

        private void collection(final String template, final JsonArray children, final Map<String, JsonElement> values,
                                final List<UiBindings.Scope> rows, final int depth) {
            // An empty template throws instead of producing unnamed rows.
            if (template.isEmpty()) throw new IllegalArgumentException("Empty UI collection template");
            for (final UiBindings.Scope childScope : rows) {
                final Map<String, JsonElement> context = new HashMap<>(values);
                context.put("#collection_index", new JsonPrimitive(childScope.index()));
                final JsonObject child = expandChild(template, new JsonObject(), context, childScope,
                        null, depth + 1);
                if (child != null) children.add(child);
            }
        }

        /**
         * Builds one scope per row; a count for a collection the bindings do not own yields
         * generated rows that carry only #collection_index.
         */
        private List<UiBindings.Scope> collectionScopes(final String collection, final UiBindings.Scope scope,
                                                        final Integer count) {
            final String name = collection.isEmpty() ? bindings.defaultCollection() : collection;
            final boolean generated = count != null && !bindings.ownsCollection(name);
            if (generated && count > MAX_NODES) throw new IllegalArgumentException("UI collection exceeds limits");
            final UiBindings.Collection entries = generated
                    ? new UiBindings.Collection(IntStream.range(0, count)
                    .mapToObj(index -> Map.<String, JsonElement>of("#collection_index", new JsonPrimitive(index)))
                    .toList(), Map.of())
                    : collection(name, scope);
            if (entries.entries().size() > MAX_NODES) throw new IllegalArgumentException("UI collection exceeds limits");
            // A given count decides the row count even when the collection has fewer entries.
            final int size = count == null ? entries.entries().size() : count;
            if (size > MAX_NODES) throw new IllegalArgumentException("UI collection exceeds limits");
            final List<UiBindings.Scope> rows = new ArrayList<>(size);
            for (int index = 0; index < size; index++) {
                // Rows of a generated collection share its entries.
                final UiBindings.Scope childScope = new UiBindings.Scope(name, index, scope);
                if (generated) generatedCollections.put(childScope, entries);
                rows.add(childScope);
            }
            return rows;
        }

        /**
         * Prefers a sibling at the current level, then the control itself, then any registered
         * control, then its own values.
         */
        private Map<String, JsonElement> siblingSource(final String sourceControl, final String name,
                                                       final Map<String, JsonElement> values) {
            final Map<String, Map<String, JsonElement>> siblings = siblingScopes.peek();
            if (siblings != null && siblings.containsKey(sourceControl)) return siblings.get(sourceControl);
            return sourceControl.equals(name) ? values : controls.getOrDefault(sourceControl, values);
        }

        /**
         * Applies a control's property bag, factory properties and bindings to values, returning
         * the set of bound property names.
         */
        private Set<String> bind(final JsonObject control, final String name, final Map<String, JsonElement> values,
                                 final UiBindings.Scope scope) {
            final Set<String> bound = new HashSet<>();
            // The property bag is resolved as property data so '#' strings and arrays stay
            // literal.
            final JsonElement propertyBag = resolveValue(control.get("property_bag"), values, 0, true);
            if (propertyBag.isJsonObject()) {
                for (final Map.Entry<String, JsonElement> entry : propertyBag.getAsJsonObject().entrySet()) {
                    values.put(entry.getKey(), resolveValue(entry.getValue(), values, 0, true));
                    // #maximum_grid_items is not reported as a bound property.
                    if (!entry.getKey().equals("#maximum_grid_items")) bound.add(entry.getKey());
                }
            }
            values.putAll(factoryProperties);
            bound.addAll(factoryProperties.keySet());
            // A bindings array is used as authored; any other value is resolved, and a non-array
            // result ends binding here.
            final JsonElement bindings = control.has("bindings") && control.get("bindings").isJsonArray()
                    ? control.get("bindings") : resolveValue(control.get("bindings"), values, 0);
            if (!bindings.isJsonArray()) return bound;

            for (final JsonElement element : bindings.getAsJsonArray()) {
                final JsonObject binding = element.getAsJsonObject();
                // The first pass handles only collection_details bindings.
                if (!"collection_details".equals(bindingName(binding, "binding_type", values))
                        || UiExpression.truth(resolveValue(binding.get("ignored"), values, 0))) continue;
                final String collection = bindingName(binding, "binding_collection_name", values);
                final String declaredPrefix = bindingName(binding, "binding_collection_prefix", values);
                final String prefix = declaredPrefix.isEmpty() ? "" : declaredPrefix + "_";
                if (collection.isEmpty()) {
                    final JsonObject collections = new JsonObject();
                    // An empty collection name reports every enclosing row: prefix "grid" under
                    // items[3] inside rows[1] gives "#grid_collections" = {"grid_items": 3,
                    // "grid_rows": 1}, or null outside any row.
                    for (UiBindings.Scope candidate = scope; candidate != null; candidate = candidate.parent()) {
                        if (!candidate.collection().isEmpty()) {
                            collections.addProperty(prefix + candidate.collection(), candidate.index());
                        }
                    }
                    final String property = "#" + prefix + "collections";
                    values.put(property, collections.isEmpty() ? JsonNull.INSTANCE : collections);
                    bound.add(property);
                } else {
                    // A named collection reports the nearest enclosing row's index, or 0 when none
                    // encloses the control.
                    int index = 0;
                    for (UiBindings.Scope candidate = scope; candidate != null; candidate = candidate.parent()) {
                        if (collection.equals(candidate.collection())) {
                            index = candidate.index();
                            break;
                        }
                    }
                    values.put("#" + prefix + "collection_name", new JsonPrimitive(collection));
                    values.put("#" + prefix + "collection_index", new JsonPrimitive(index));
                    bound.add("#" + prefix + "collection_name");
                    bound.add("#" + prefix + "collection_index");
                }
            }
            final UiRetainedBindings retained = this.bindings.retainedBindings();
            final List<JsonObject> ordered = new ArrayList<>();
            final Set<JsonObject> conditioned = Collections.newSetFromMap(new IdentityHashMap<>());
            final Set<JsonObject> once = Collections.newSetFromMap(new IdentityHashMap<>());
            for (final JsonElement element : bindings.getAsJsonArray()) {
                final JsonObject binding = element.getAsJsonObject();
                ordered.add(binding);
                // Conditions are read only when a retained store exists; otherwise every binding
                // is applied once in order.
                final String condition = retained == null ? ""
                        : bindingName(binding, "binding_condition", values);
                if ("visibility_changed".equals(condition)) {
                    conditioned.add(binding);
                } else if ("once".equals(condition)) {
                    once.add(binding);
                }
            }
            if (conditioned.isEmpty() && once.isEmpty()) {
                for (final JsonObject binding : ordered) {
                    applyBinding(binding, name, values, scope, propertyBag, bound);
                }
                return bound;
            }

            final JsonElement instance = values.get("$__factory_instance");
            // Retained state is keyed by instance path, scope and factory instance, so repeated
            // rows and instances keep separate state.
            final String key = UiExpression.text(values.get("$__instance_path")) + "|" + scope
                    + (instance == null ? "" : "|" + UiExpression.text(instance));
            final UiRetainedBindings.Control previous = retained.get(key);
            final UiRetainedBindings.Control state = previous == null
                    ? UiRetainedBindings.Control.created() : previous;
            // Load retained conditioned values before the first pass so an earlier invocation survives.
            final Map<String, JsonElement> kept = new HashMap<>(state.values());
            final Map<String, JsonElement> evaluated = new HashMap<>(state.once());
            for (final JsonObject binding : conditioned) {
                final String target = bindingTarget(binding, values);
                if (!kept.containsKey(target)) {
                    // A new conditioned target starts from its property-bag value, or an empty
                    // string.
                    kept.put(target, propertyBag.isJsonObject() && propertyBag.getAsJsonObject().has(target)
                            ? values.get(target) : new JsonPrimitive(""));
                }
            }
            values.putAll(kept);
            bound.addAll(kept.keySet());
            boolean visible = state.visible();
            // Each pass applies the unconditioned bindings; when visibility differs from the
            // retained state, the conditioned ones are applied and kept, and another pass follows.
            for (int change = 0; change <= MAX_VISIBILITY_CHANGES; change++) {
                for (final JsonObject binding : ordered) {
                    if (once.contains(binding)) {
                        applyOnce(binding, name, values, scope, propertyBag, bound, evaluated);
                    } else if (!conditioned.contains(binding)) {
                        applyBinding(binding, name, values, scope, propertyBag, bound);
                    }
                }
                final boolean now = UiExpression.truth(values.get("#visible"));
                // Stops once visibility is stable, or after the last permitted change.
                if (now == visible || change == MAX_VISIBILITY_CHANGES) {
                    visible = now;
                    break;
                }
                visible = now;
                for (final JsonObject binding : ordered) {
                    final String target = conditioned.contains(binding)
                            ? applyBinding(binding, name, values, scope, propertyBag, bound) : null;
                    if (target != null) kept.put(target, values.get(target));
                }
            }
            // The final visibility, the kept conditioned values and the once values are stored for
            // the next resolution.
            retained.put(key, new UiRetainedBindings.Control(visible, kept, evaluated));
            return bound;
        }

        /**
         * Reuses a value evaluated in an earlier resolution; otherwise applies the binding and
         * remembers its result, up to 256 targets.
         */
        private void applyOnce(final JsonObject binding, final String name, final Map<String, JsonElement> values,
                               final UiBindings.Scope scope, final JsonElement propertyBag,
                               final Set<String> bound, final Map<String, JsonElement> evaluated) {
            final String target = bindingTarget(binding, values);
            if (evaluated.containsKey(target)) {
                values.put(target, evaluated.get(target));
                bound.add(target);
                return;
            }
            final String updated = applyBinding(binding, name, values, scope, propertyBag, bound);
            if (updated != null && evaluated.size() < 256) evaluated.put(updated, values.get(updated));
        }

        /**
         * Writes one binding's value into values and returns its '#' target, or null when nothing
         * was written.
         */
        private String applyBinding(final JsonObject binding, final String name, final Map<String, JsonElement> values,
                                    final UiBindings.Scope scope, final JsonElement propertyBag,
                                    final Set<String> bound) {
            final String bindingType = bindingName(binding, "binding_type", values);
            if (bindingType.equals("none") || UiExpression.truth(resolveValue(binding.get("ignored"), values, 0))) {
                return null;
            }
            final String sourceControl = bindingName(binding, "source_control_name", values);
            // A source control is looked up among siblings when resolve_sibling_scope is set,
            // otherwise among all registered controls, falling back to this control's values.
            Map<String, JsonElement> source = sourceControl.isEmpty() ? values
                    : UiExpression.truth(resolveValue(binding.get("resolve_sibling_scope"), values, 0))
                    ? siblingSource(sourceControl, name, values)
                    : controls.getOrDefault(sourceControl, values);
            final Map<String, JsonElement> componentState = bindings.controlBindings(sourceControl);
            if (!sourceControl.isEmpty() && !componentState.isEmpty()) {
                // Component state overrides the source control's values.
                final Map<String, JsonElement> composed = new HashMap<>(source);
                composed.putAll(componentState);
                source = composed;
            }

            final String expression = bindingSource(binding, values);
            if (expression.isEmpty()) return null;
            final String collection = bindingName(binding, "binding_collection_name", values);
            final Map<String, JsonElement> engine = engine(scope, collection,
                    "collection_details".equals(bindingType));
            final String target = binding.has("target_property_name")
                    ? bindingName(binding, "target_property_name", values)
                    : binding.has("binding_name_override") ? bindingName(binding, "binding_name_override", values)
                    : expression;
            // A '#' source that neither the engine nor the source has keeps the property bag's
            // value.
            if (!"view".equals(bindingType) && sourceControl.isEmpty() && expression.startsWith("#")
                    && !engine.containsKey(expression) && !source.containsKey(expression)
                    && propertyBag.isJsonObject() && propertyBag.getAsJsonObject().has(target)) {
                // An unavailable value keeps the property-bag value.
                return null;
            }
            // View bindings, bindings to other controls and names the engine lacks are resolved
            // from the source map; other names take the engine's value.
            final JsonElement value = "view".equals(bindingType) || !sourceControl.isEmpty()
                    || !engine.containsKey(expression) ? resolveValue(new JsonPrimitive(expression), source, 0)
                    : engine.get(expression);
            // Only targets starting with '#' are written.
            if (target.startsWith("#") && value != null) {
                values.put(target, value);
                bound.add(target);
                return target;
            }
            return null;
        }

        /**
         * Uses the same target precedence as applyBinding, so stored values line up with the
         * properties they came from.
         */
        private static String bindingTarget(final JsonObject binding, final Map<String, JsonElement> values) {
            final String expression = bindingSource(binding, values);
            return binding.has("target_property_name")
                    ? bindingName(binding, "target_property_name", values)
                    : binding.has("binding_name_override")
                    ? bindingName(binding, "binding_name_override", values) : expression;
        }
    }
}
