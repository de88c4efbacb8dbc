/*
 * Turns a server form JSON into a renderable scene by running the program's server_form screen
 * with FormBindings. It accepts two kinds of form: a "form" whose items are under "elements", and
 * a "custom_form" whose items are under "content". The scene is then given text inputs or
 * custom-form inputs, values and expanded dropdowns. It also gets a plain fallback (title, joined
 * text, translated buttons) and the names of missing templates. responseValues validates or seeds
 * custom form values, and actionTextLimits reads back the per-input length limits of a resolved
 * scene. presentation flattens a scene into a title, prose and per-action button captions after
 * bounding its depth and node count.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParseException;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/// Resolves a server form into a scene built from the resource pack's customized server form UI, or null if the pack leaves it uncustomized or the form is unsupported.
public final class ServerFormUi {

    /**
     * Caps the element count of both form kinds, here and in responseValues.
     */
    public static final int MAX_BUTTONS = 1024;
    /**
     * Limit, in UTF-8 bytes, on the serialized scene checked at the end of resolveScene.
     */
    private static final int MAX_EXPANDED_BYTES = 16 * 1024 * 1024;
    /**
     * Element types allowed in a custom form; action forms are checked against a separate set of
     * button, header, label and divider.
     */
    private static final Set<String> CUSTOM_TYPES = Set.of("label", "header", "divider", "toggle", "input", "slider", "step_slider", "dropdown");
    private final JsonUiProgram program;
    /**
     * Fixed at construction from whether the program customizes ui/server_form.json; when false
     * every resolve returns null.
     */
    private final boolean customized;

    public ServerFormUi(final ResourcePackStorage storage) {
        this(storage.getJsonUiProgram());
    }

    public ServerFormUi(final JsonUiProgram program) {
        this(program, program.customizes("ui/server_form.json"));
    }

    public ServerFormUi(final List<Map<String, byte[]>> definitionLayers) {
        this(new JsonUiProgram(definitionLayers));
    }

    public ServerFormUi(final List<Map<String, byte[]>> definitionLayers, final UnaryOperator<String> translations) {
        this(new JsonUiProgram(definitionLayers, translations));
    }

    private ServerFormUi(final JsonUiProgram program, final boolean customized) {
        this.program = program;
        this.customized = customized;
    }

    /// Rejects any generated scene that exceeds Via's defensive local UI limits.
    public JsonObject resolve(final JsonObject form, final JsonArray customInitialValues, final Set<Integer> openDropdowns) {
        // Validation failures, invalid open-dropdown indices and the size limit all surface as
        // these exceptions, so callers get null instead of an exception; a null
        // customInitialValues seeds each element from its initial value.
        try {
            return this.resolveScene(form, customInitialValues, openDropdowns);
        } catch (final IllegalArgumentException | IllegalStateException | JsonParseException unsupported) {
            return null;
        }
    }

    public JsonObject resolve(final JsonObject form) {
        try {
            return this.resolveScene(form);
        } catch (final IllegalArgumentException | IllegalStateException | JsonParseException unsupported) {
            return null;
        }
    }

    JsonObject resolveScene(final JsonObject form) {
        // No current values and no open dropdowns, so a custom form renders with its initial
        // values and every dropdown collapsed.
        return this.resolveScene(form, null, Set.of());
    }

    private JsonObject resolveScene(final JsonObject form, final JsonArray customInitialValues, final Set<Integer> openDropdowns) {
        final boolean custom = "custom_form".equals(string(form, "type"));
        final String contentKey = custom ? "content" : "elements";
        // Bails out early for an uncustomized pack, a form type other than form or custom_form, a
        // missing or non-array item list, or more than MAX_BUTTONS items.
        if (!this.customized || !(custom || "form".equals(string(form, "type"))) || !form.has(contentKey) || !form.get(contentKey).isJsonArray() || form.getAsJsonArray(contentKey).size() > MAX_BUTTONS) {
            return null;
        }
        for (final JsonElement element : form.getAsJsonArray(contentKey)) {
            if (!element.isJsonObject() || !(custom ? CUSTOM_TYPES : Set.of("button", "header", "label", "divider")).contains(string(element.getAsJsonObject(), "type"))) return null;
        }
        // Each open dropdown index must point at a dropdown element of this form, e.g. {2} is
        // rejected when item 2 is a toggle; action forms ignore openDropdowns.
        if (custom && openDropdowns.stream().anyMatch(index -> index < 0 || index >= form.getAsJsonArray(contentKey).size() || !"dropdown".equals(string(form.getAsJsonArray(contentKey).get(index).getAsJsonObject(), "type")))) {
            throw new IllegalArgumentException("Invalid expanded custom form input");
        }

        // For custom forms the values pass through responseValues first, so a bad value throws
        // here before any screen is resolved.
        final FormBindings bindings = new FormBindings(form, custom ? responseValues(form, customInitialValues) : null, openDropdowns, this.program::translate);
        final JsonUiProgram.Resolution resolution = this.program.resolveScreen("server_form.third_party_server_screen", "server_form.main_screen_content", bindings);
        final JsonObject root = resolution.root();
        // An action form whose resolved screen bound no actions yields no scene, because it would
        // offer no buttons.
        if (root == null || !custom && bindings.actions.isEmpty()) return null;

        final JsonObject scene = new JsonObject();
        scene.addProperty("format", custom ? 2 : 1);
        scene.addProperty("force_render_below", resolution.forceRenderBelow());
        scene.add("root", root);
        if (!custom) {
            final JsonArray textInputs = bindings.actionTextInputs();
            // Without text inputs the edit boxes lose their input binding and submit commands are
            // dropped, so the scene exposes no text entry.
            if (textInputs.isEmpty()) removeActionTextControls(root);
            else {
                for (final JsonElement input : textInputs) {
                    final JsonObject value = input.getAsJsonObject();
                    // A null result means no edit box is bound to this index; it is stored as an
                    // empty placeholder.
                    final String placeholder = actionTextPlaceholder(root, value.get("index").getAsInt());
                    value.addProperty("placeholder", placeholder == null ? "" : placeholder);
                }
                scene.add("text_inputs", textInputs);
            }
        }
        if (custom) {
            scene.add("inputs", bindings.inputs());
            // Copied, so the scene does not share JSON objects with the bindings.
            scene.add("values", bindings.state.deepCopy());
            final JsonArray expanded = new JsonArray();
            // Indices are emitted in ascending order, e.g. {3, 1} becomes [1, 3].
            openDropdowns.stream().sorted().forEach(expanded::add);
            scene.add("expanded", expanded);
        }
        final JsonObject fallback = new JsonObject();
        fallback.add("title", form.get("title"));
        final List<String> content = new ArrayList<>();
        content.add(string(form, "content"));
        final JsonArray buttons = new JsonArray();
        for (final JsonElement element : form.getAsJsonArray(contentKey)) {
            final JsonObject option = element.getAsJsonObject();
            // Buttons are copied with translated text; any other item with non-blank text becomes
            // a content line, e.g. content "Hi" plus label "A" gives "Hi\nA".
            if ("button".equals(string(option, "type"))) {
                final JsonObject button = option.deepCopy();
                button.addProperty("text", this.program.translate(string(option, "text")));
                buttons.add(button);
            } else if (!string(option, "text").isBlank()) {
                content.add(string(option, "text"));
            }
        }
        fallback.addProperty("content", String.join("\n", content));
        fallback.add("buttons", buttons);
        scene.add("fallback", fallback);
        final JsonArray missing = new JsonArray();
        resolution.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        // Measured only after the whole scene, fallback included, is assembled, so the limit
        // covers everything sent on.
        final int expandedBytes = scene.toString().getBytes(StandardCharsets.UTF_8).length;
        if (expandedBytes > MAX_EXPANDED_BYTES) throw new IllegalArgumentException("UI scene exceeds the local expansion limit");
        return scene;
    }

    /**
     * Walks the whole subtree depth-first; every node and child must be a JSON object.
     */
    private static void removeActionTextControls(final JsonObject node) {
        if ("edit_box".equals(string(node, "type"))) node.remove("input");
        if ("submit".equals(string(node, "command"))) node.remove("command");
        if (node.has("children")) for (final JsonElement child : node.getAsJsonArray("children")) removeActionTextControls(child.getAsJsonObject());
    }

    /**
     * Depth-first search for the edit box bound to targetIndex. It returns the text of its
     * place_holder_control descendant, "" if that control is absent, or null if no edit box
     * matches.
     */
    private static String actionTextPlaceholder(final JsonObject node, final int targetIndex) {
        if ("edit_box".equals(string(node, "type")) && node.has("input") && node.getAsJsonObject("input").get("index").getAsInt() == targetIndex) {
            final JsonObject label = descendant(node, string(node, "place_holder_control"));
            return label == null ? "" : string(label, "text");
        }
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                final String placeholder = actionTextPlaceholder(child.getAsJsonObject(), targetIndex);
                if (placeholder != null) return placeholder;
            }
        }
        return null;
    }

    /**
     * Pre-order search by name through children only, so the node itself never matches; an empty
     * name finds nothing.
     */
    private static JsonObject descendant(final JsonObject node, final String name) {
        if (name.isEmpty() || !node.has("children")) return null;
        for (final JsonElement entry : node.getAsJsonArray("children")) {
            final JsonObject child = entry.getAsJsonObject();
            if (name.equals(string(child, "name"))) return child;
            final JsonObject found = descendant(child, name);
            if (found != null) return found;
        }
        return null;
    }
    /**
     * Each entry must sit at its own index and allow 0 to 100 characters, e.g. indices [0, 1] pass
     * but a lone [1] throws. A null scene or one without text_inputs gives an empty list.
     */
    public static List<Integer> actionTextLimits(final JsonObject scene) {
        if (scene == null || !scene.has("text_inputs")) return List.of();
        final JsonArray inputs = scene.getAsJsonArray("text_inputs");
        final List<Integer> limits = new ArrayList<>();
        for (int index = 0; index < inputs.size(); index++) {
            final JsonObject input = inputs.get(index).getAsJsonObject();
            final int maxLength = input.get("max_length").getAsInt();
            if (input.get("index").getAsInt() != index || maxLength < 0 || maxLength > 100) throw new IllegalArgumentException("Invalid action form text inputs");
            limits.add(maxLength);
        }
        return List.copyOf(limits);
    }

    /**
     * Returns a validated deep copy with one value per content item, taken from currentValues or,
     * when that is null, from each item's initial value; any mismatch throws
     * IllegalArgumentException.
     */
    public static JsonArray responseValues(final JsonObject form, final JsonArray currentValues) {
        if (!"custom_form".equals(string(form, "type")) || !form.has("content") || !form.get("content").isJsonArray() || form.getAsJsonArray("content").size() > MAX_BUTTONS) {
            throw new IllegalArgumentException("Invalid custom form content");
        }
        final JsonArray content = form.getAsJsonArray("content");
        // Without current values, each element starts from its initial value.
        if (currentValues != null && currentValues.size() != content.size()) {
            throw new IllegalArgumentException("Custom form response length differs from its content");
        }
        final JsonArray result = new JsonArray();
        for (int index = 0; index < content.size(); index++) {
            final JsonObject element = content.get(index).getAsJsonObject();
            final String type = string(element, "type");
            if (!CUSTOM_TYPES.contains(type)) throw new IllegalArgumentException("Unsupported custom form element");
            final JsonElement value = currentValues == null ? initialValue(element) : currentValues.get(index);
            final boolean valid = switch (type) {
                case "label", "header", "divider" -> value.isJsonNull();
                case "toggle" -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean();
                // Text inputs are limited to 100 characters, matching the bound actionTextLimits
                // enforces.
                case "input" -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isString() && value.getAsString().length() <= 100;
                case "slider" -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() && Float.isFinite(value.getAsFloat());
                // The value must be a whole-number index into the options or steps, e.g. 0 to 2
                // for three options, and 1.5 fails because its double and int forms differ.
                // Math.max keeps 0 valid when the list is empty.
                case "dropdown", "step_slider" -> value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() && value.getAsDouble() == value.getAsInt() && value.getAsInt() >= 0 && value.getAsInt() < Math.max(1, options(element).size());
                default -> false;
            };
            if (!valid) throw new IllegalArgumentException("Invalid custom form response value at " + index);
            result.add(value.deepCopy());
        }
        return result;
    }

    /**
     * Text-free items start at JSON null; otherwise an explicit default is used as given, and only
     * without one does the per-type fallback apply.
     */
    private static JsonElement initialValue(final JsonObject element) {
        if (Set.of("label", "header", "divider").contains(string(element, "type"))) return JsonNull.INSTANCE;
        if (element.has("default")) return element.get("default");
        return switch (string(element, "type")) {
            case "toggle" -> new JsonPrimitive(false);
            case "input" -> new JsonPrimitive("");
            case "slider" -> element.get("min");
            default -> new JsonPrimitive(0);
        };
    }

    /**
     * Step sliders list their choices under "steps", dropdowns under "options"; a missing or
     * non-array entry counts as empty.
     */
    private static JsonArray options(final JsonObject element) {
        final String key = "step_slider".equals(string(element, "type")) ? "steps" : "options";
        return element.has(key) && element.get(key).isJsonArray() ? element.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * The first prose line becomes the title, or the fallback title when there is none. The
     * remaining prose is joined with blank lines, and buttons map action index to caption in
     * first-seen order.
     */
    public static Presentation presentation(final JsonObject scene) {
        final Map<Integer, String> buttons = new LinkedHashMap<>();
        final List<String> prose = new ArrayList<>();
        final JsonObject root = scene.getAsJsonObject("root");
        // The single-element array is a node counter shared across the recursion.
        validateProjection(root, 0, new int[1]);
        project(root, buttons, prose);
        // Blank captions fall back to the form's own button text.
        final JsonArray ordered = scene.getAsJsonObject("fallback").getAsJsonArray("buttons");
        // E.g. action 0 with an empty caption takes the text of fallback button 0; indices past
        // the fallback list keep their blank caption.
        buttons.replaceAll((index, text) -> text.isBlank() && index < ordered.size() ? string(ordered.get(index).getAsJsonObject(), "text") : text);
        final String title = prose.isEmpty() ? string(scene.getAsJsonObject("fallback"), "title") : prose.removeFirst();
        return new Presentation(title, String.join("\n\n", prose), Collections.unmodifiableMap(buttons));
    }

    private static void validateProjection(final JsonObject node, final int depth, final int[] nodes) {
        // Rejects nesting deeper than 64 levels or more than 8192 nodes in total before projection
        // recurses over the tree.
        if (depth > 64 || ++nodes[0] > 8192) throw new IllegalArgumentException("Form projection exceeds scene limits");
        if (node.has("children")) for (final JsonElement child : node.getAsJsonArray("children")) validateProjection(child.getAsJsonObject(), depth + 1, nodes);
    }
    private static void project(final JsonObject node, final Map<Integer, String> buttons, final List<String> prose) {
        // Hidden nodes contribute neither prose nor button captions.
        if (node.has("visible") && !UiExpression.truth(node.get("visible"))) return;
        // An action node ends the descent: its visible labels form the caption, and negative
        // actions are skipped entirely.
        if (node.has("action")) {
            final int action = node.get("action").getAsInt();
            if (action < 0) return;
            final List<String> captions = new ArrayList<>();
            captions(node, captions);
            final String label = String.join("\n", captions);
            // When several nodes share an action, the first non-blank caption wins, e.g. "" then
            // "Play" gives "Play", while "Play" then "Go" stays "Play".
            buttons.merge(action, label, (first, later) -> first.isBlank() ? later : first);
            return;
        }
        if ("label".equals(string(node, "type")) && !string(node, "text").isBlank()) {
            prose.add(string(node, "text"));
        }
        if (node.has("children")) for (final JsonElement child : node.getAsJsonArray("children")) project(child.getAsJsonObject(), buttons, prose);
    }

    /**
     * Collects visible label text from the subtree in pre-order, skipping exact duplicates.
     */
    private static void captions(final JsonObject node, final List<String> prose) {
        if (node.has("visible") && !UiExpression.truth(node.get("visible"))) return;
        if ("label".equals(string(node, "type")) && !string(node, "text").isBlank()) {
            final String text = string(node, "text");
            if (!prose.contains(text)) prose.add(text);
        }
        if (node.has("children")) for (final JsonElement child : node.getAsJsonArray("children")) captions(child.getAsJsonObject(), prose);
    }

    /**
     * Delegates to JsonUiProgram.string for the shared key lookup.
     */
    private static String string(final JsonObject json, final String key) {
        return JsonUiProgram.string(json, key);
    }

    public record Presentation(String title, String content, Map<Integer, String> buttons) {
    }

}
