/*
 * Exposes a server form's JSON to the UI program as bindings. The constructor reads a simple
 * form's elements or a custom form's content, numbers each button element and precomputes
 * screen-wide globals. The collection and engine methods build per-element binding maps, finding
 * the element by walking a Scope chain up to the default collection. decorate then annotates
 * resolved nodes with response actions, input descriptors and submit, cancel or expand commands.
 * Decoration also fills actions and the text-input record that actionTextInputs reports, so those
 * are meaningful only after the scene is resolved.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

import net.lenni0451.mcstructs_bedrock.text.utils.BedrockTranslator;

final class FormBindings implements UiBindings {
    /**
     * factoryInstances answers only for this factory name; any other name gets null.
     */
    private static final String SERVER_FORM_FACTORY = "server_form_factory";

    /**
     * Upper bound for text input lengths: inputs() gives it to every "input" element, and
     * decorateActionTextInput clamps an authored max_length into 0..100, so 250 becomes 100 and -5
     * becomes 0.
     */
    static final int MAX_ACTION_TEXT_LENGTH = 100;

    private final JsonArray elements;
    final JsonArray state;
    private final boolean custom;
    /**
     * Element indices whose dropdown is open; engine reports membership as #custom_dropdown. It is
     * copied, so later changes to the caller's set are not seen.
     */
    private final Set<Integer> expanded;
    /**
     * For each element, its position counted among button elements only, or -1 for any other type;
     * types [label, button, divider, button] give [-1, 0, -1, 1], and that number becomes the
     * response index in decorate.
     */
    private final int[] buttonIndices;
    private final UnaryOperator<String> translator;
    /**
     * Globals shared by every engine map; engine copies this map before adding per-element keys,
     * so entries here are not overwritten.
     */
    private final Map<String, JsonElement> initial = new HashMap<>();
    /**
     * Response indices of visible buttons that decorate has wired to a form click.
     */
    final Set<Integer> actions = new HashSet<>();
    /**
     * Text input index to max length; only key 0 is ever written, and the TreeMap keeps
     * actionTextInputs ordered by index.
     */
    final Map<Integer, Integer> actionTextInputs = new TreeMap<>();
    /**
     * Set when an action text input sits inside a collection row or a second one appears;
     * actionTextInputs then reports none.
     */
    boolean ambiguousActionTextInputs;

    FormBindings(final JsonObject form, final JsonArray state, final Set<Integer> expanded, final UnaryOperator<String> translator) {
        this.translator = translator;
        this.custom = "custom_form".equals(string(form, "type"));
        // Custom forms keep their inputs under "content", other forms under "elements".
        this.elements = form.getAsJsonArray(this.custom ? "content" : "elements");
        this.state = state;
        this.expanded = Set.copyOf(expanded);
        final JsonArray elements = this.elements;
        this.buttonIndices = new int[elements.size()];
        final JsonArray types = new JsonArray();
        // button advances only on button types, so response indices stay dense even with labels or
        // dividers between buttons.
        for (int button = 0, index = 0; index < elements.size(); index++) {
            final String type = string(elements.get(index).getAsJsonObject(), "type");
            types.add(type);
            this.buttonIndices[index] = type.equals("button") ? button++ : -1;
        }
        // Simple forms expose the element type list as #form_button_contents and custom forms
        // expose it as #custom_form_length; each form type gets an empty array under the other
        // key.
        this.initial.put("#form_button_contents", this.custom ? new JsonArray() : types);
        this.initial.put("#title_text", form.has("title") ? form.get("title") : new JsonPrimitive(""));
        this.initial.put("#form_text", form.has("content") ? form.get("content") : new JsonPrimitive(""));
        // Alias of #form_text, so either name resolves to the same body.
        this.initial.put("#form_content_text", this.initial.get("#form_text"));
        this.initial.put("#form_button_length", new JsonPrimitive(this.custom ? 0 : elements.size()));
        this.initial.put("#custom_form_length", this.custom ? types : new JsonArray());
        // Only custom forms get a submit caption, translated through the supplied translator.
        if (this.custom) this.initial.put("#submit_text", new JsonPrimitive(this.translator.apply("gui.submit")));
        this.initial.put("#submit_button_visible", new JsonPrimitive(true));
        this.initial.put("#close_button_visible", new JsonPrimitive(true));
        // Fixed flags describing a desktop keyboard-and-mouse client, so platform conditions in
        // the UI resolve one way.
        this.initial.put("$desktop_screen", new JsonPrimitive(true));
        this.initial.put("$pocket_screen", new JsonPrimitive(false));
        this.initial.put("#is_using_gamepad", new JsonPrimitive(false));
        this.initial.put("$is_console", new JsonPrimitive(false));
        this.initial.put("#is_using_touch", new JsonPrimitive(false));
    }

    /**
     * Describes each element as an editable input: a copy of the element plus its index and
     * current state value, so state needs an entry for every element index.
     */
    JsonArray inputs() {
        final JsonArray inputs = new JsonArray();
        for (int index = 0; index < this.elements.size(); index++) {
            final JsonObject element = this.elements.get(index).getAsJsonObject();
            final JsonObject input = element.deepCopy();
            input.addProperty("index", index);
            input.add("value", this.state.get(index).deepCopy());
            if ("input".equals(string(element, "type"))) {
                input.addProperty("max_length", MAX_ACTION_TEXT_LENGTH);
            }
            // Choices come from "steps" for step sliders and from "options" for dropdowns, as
            // options() picks.
            if (Set.of("step_slider", "dropdown").contains(string(element, "type"))) {
                input.add("options", options(element).deepCopy());
            }
            if ("slider".equals(string(element, "type"))) {
                input.addProperty("step", element.has("step") ? element.get("step").getAsFloat() : 1f);
                // A max below min is raised to min, so min 5 with max 2 reports max 5.
                input.addProperty("max", Math.max(element.get("min").getAsFloat(), element.get("max").getAsFloat()));
            }
            inputs.add(input);
        }
        return inputs;
    }

    @Override
    public Map<String, JsonElement> globals() {
        return this.initial;
    }

    @Override
    public String defaultCollection() {
        return this.custom ? "custom_form" : "form_buttons";
    }

    @Override
    public boolean ownsCollection(final String name) {
        return Set.of("form_buttons", "custom_form", "custom_dropdown", "custom_multiselect").contains(name);
    }

    @Override
    public Collection collection(final String name, final Scope parent) {
        // The other form type's collection resolves to no rows instead of failing, so templates
        // that mention both still resolve.
        if (name.equals(this.custom ? "form_buttons" : "custom_form")) return new Collection(List.of(), Map.of());
        // Dropdown and multiselect rows need an enclosing element row in a custom form; each
        // option becomes one row carrying its caption.
        if (Set.of("custom_dropdown", "custom_multiselect").contains(name)) {
            final int index = this.elementIndex(parent);
            if (!this.custom || index < 0) throw new IllegalArgumentException("No parent form input for " + name);
            final List<Map<String, JsonElement>> rows = new ArrayList<>();
            for (final JsonElement option : options(this.elements.get(index).getAsJsonObject())) {
                rows.add(Map.of("#custom_radio_text", option));
            }
            return new Collection(rows, Map.of());
        }
        if (!name.equals(this.defaultCollection())) throw new IllegalArgumentException("Unsupported form collection " + name);
        // One row per element, each being the engine map for a scope whose index is the element
        // position.
        return new Collection(IntStream.range(0, this.elements.size())
            .mapToObj(index -> this.engine(new Scope(name, index, parent)))
            .toList(), Map.of());
    }

    private Scope elementScope(final Scope scope) {
        // Walks from the scope through its parents to the first one in the default collection, so
        // nested option rows still find their element.
        for (Scope candidate = scope; candidate != null; candidate = candidate.parent()) {
            if (candidate.collection().equals(this.defaultCollection())) return candidate;
        }
        return null;
    }

    private int elementIndex(final Scope scope) {
        final Scope element = this.elementScope(scope);
        // Gives -1 when there is no element scope or its index is outside elements; callers treat
        // any negative as no element.
        return element == null || element.index() < 0 || element.index() >= this.elements.size() ? -1 : element.index();
    }

    @Override
    public Map<String, JsonElement> variables(final Scope scope) {
        final Map<String, JsonElement> values = new HashMap<>();
        // Exposes only the button keys, plus custom and dropdown keys for custom forms, as
        // variables; every other engine key stays a binding only.
        this.engine(scope).forEach((key, value) -> {
            if (Set.of("#form_button_text", "#form_button_index", "#form_button_texture", "#form_button_texture_file_system").contains(key)
                || this.custom && (key.startsWith("#custom_") || key.equals("#dropdown_option_text"))) values.put(key, value);
        });
        // Option rows also expose their own index as $__option_index, which decorate uses to tell
        // an option toggle from the dropdown header.
        if (scope != null && Set.of("custom_dropdown", "custom_multiselect").contains(scope.collection())) values.put("$__option_index", new JsonPrimitive(scope.index()));
        return values;
    }

    @Override
    public Map<String, JsonElement> bindings(final Scope scope) {
        return this.engine(scope);
    }

    @Override
    public String factoryKey() {
        return this.custom ? "custom_form" : "long_form";
    }

    @Override
    public List<UiFactoryInstances.Instance> factoryInstances(final String name, final Scope scope) {
        // The single instance carries a control id equal to factoryKey.
        if (!SERVER_FORM_FACTORY.equals(name)) return null;
        final JsonObject properties = new JsonObject();
        properties.addProperty("control_id", this.factoryKey());
        return List.of(new UiFactoryInstances.Instance(1L, properties));
    }

    @Override
    public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> values, final Scope scope) {
        // -1 when the node is not inside an element row.
        final int selectedElement = this.elementIndex(scope);
        if (Set.of("button", "toggle").contains(JsonUiProgram.string(node, "type"))) {
            // The action comes from $pressed_button_name; when that resolves empty, the first
            // button mapping targeting a form click or menu exit is used instead.
            String action = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), values, 0));
            if (action.isEmpty() && node.has("button_mappings") && node.get("button_mappings").isJsonArray()) {
                for (final JsonElement mapping : node.getAsJsonArray("button_mappings")) {
                    if (!mapping.isJsonObject()) continue;
                    final String target = UiExpression.text(JsonUiProgram.resolveValue(mapping.getAsJsonObject().get("to_button_id"), values, 0));
                    if (target.equals("button.form_button_click") || target.equals("button.menu_exit")) {
                        action = target;
                        break;
                    }
                }
            }
            // Action -1 closes the form. This happens for menu exit, and in simple forms for a
            // form-click button outside any element row that also has no #collection_index.
            if (action.equals("button.menu_exit") || (!this.custom && action.equals("button.form_button_click") && this.elementScope(scope) == null && !values.containsKey("#collection_index"))) {
                node.addProperty("action", -1);
            } else if (action.equals("button.form_button_click") && selectedElement >= 0 && this.buttonIndices[selectedElement] >= 0) {
                final int responseIndex = this.buttonIndices[selectedElement];
                node.addProperty("action", responseIndex);
                // Only visible buttons are recorded as reachable responses.
                if (node.get("visible").getAsBoolean()) this.actions.add(responseIndex);
            }
        }
        if (this.custom && selectedElement >= 0) {
            final String widget = JsonUiProgram.string(node, "type");
            final String elementType = JsonUiProgram.string(this.elements.get(selectedElement).getAsJsonObject(), "type");
            // In custom forms, these widgets inside an element row get an input descriptor naming
            // the element index and type, plus the option index when inside an option row.
            if (Set.of("toggle", "slider", "slider_box", "edit_box").contains(widget)) {
                final JsonObject input = new JsonObject();
                input.addProperty("index", selectedElement);
                input.addProperty("type", elementType);
                if (values.containsKey("$__option_index")) input.add("option", values.get("$__option_index"));
                node.add("input", input);
            }
            // The dropdown's own toggle, outside any option row, is told to expand the list.
            if ("dropdown".equals(elementType) && "toggle".equals(widget) && !values.containsKey("$__option_index")) node.addProperty("command", "expand");
        }
        if (!this.custom) this.decorateActionTextInput(node, values);
        // Custom form buttons map a pressed submit or menu exit name to submit or cancel. A button
        // already given action -1 also cancels, which covers a menu exit found only through
        // button_mappings.
        if (this.custom && ("button".equals(JsonUiProgram.string(node, "type")) || "toggle".equals(JsonUiProgram.string(node, "type")))) {
            final String pressed = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), values, 0));
            if (pressed.equals("button.submit_custom_form")) {
                node.addProperty("command", "submit");
            } else if (pressed.equals("button.menu_exit")) {
                node.addProperty("command", "cancel");
            } else if (node.has("action") && node.get("action").getAsInt() == -1) {
                node.addProperty("command", "cancel");
            }
        }
    }

    /**
     * In simple forms, an edit box bound to the custom_form grid becomes the single text input,
     * always at index 0.
     */
    private void decorateActionTextInput(final JsonObject node, final Map<String, JsonElement> values) {
        final String widget = JsonUiProgram.string(node, "type");
        if ("edit_box".equals(widget) && "custom_form".equals(JsonUiProgram.string(node, "text_edit_box_grid_collection_name"))) {
            // An edit box inside a collection row could repeat once per row, so it marks the input
            // set ambiguous.
            if (node.has("collection_index")) {
                this.ambiguousActionTextInputs = true;
                return;
            }
            final JsonElement limit = node.get("max_length");
            final int maxLength = limit != null && limit.isJsonPrimitive() && limit.getAsJsonPrimitive().isNumber()
                ? Math.clamp(limit.getAsInt(), 0, MAX_ACTION_TEXT_LENGTH)
                : MAX_ACTION_TEXT_LENGTH;
            // A second such edit box marks ambiguity instead of replacing the first one's length.
            if (this.actionTextInputs.putIfAbsent(0, maxLength) != null) {
                this.ambiguousActionTextInputs = true;
                return;
            }
            final JsonObject input = new JsonObject();
            input.addProperty("index", 0);
            input.addProperty("type", "input");
            node.add("input", input);
        } else if (("button".equals(widget) || "toggle".equals(widget)) && !node.has("action") && UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), values, 0)).equals("button.submit_custom_form")) {
            node.addProperty("command", "submit");
        }
    }

    JsonArray actionTextInputs() {
        final JsonArray inputs = new JsonArray();
        // Empty for custom forms or once ambiguity was flagged; otherwise one entry per recorded
        // index with its clamped length.
        if (this.custom || this.ambiguousActionTextInputs) return inputs;
        this.actionTextInputs.forEach((index, maxLength) -> {
            final JsonObject input = new JsonObject();
            input.addProperty("index", index);
            input.addProperty("max_length", maxLength);
            inputs.add(input);
        });
        return inputs;
    }

    /**
     * Builds the full binding map for a scope: globals first, then button defaults, then element
     * keys when the scope lies in an element row, which replace those defaults.
     */
    private Map<String, JsonElement> engine(final Scope scope) {
        final int index = this.elementIndex(scope);
        final Map<String, JsonElement> result = new HashMap<>(this.initial);
        result.put("#form_button_text", new JsonPrimitive(""));
        result.put("#form_button_index", new JsonPrimitive(-1));
        result.put("#form_button_texture", new JsonPrimitive(""));
        result.put("#form_button_texture_file_system", new JsonPrimitive("path"));
        if (index >= 0) {
            final JsonObject element = this.elements.get(index).getAsJsonObject();
            if (this.custom) {
                // The state entry is mirrored under several names so toggles, text inputs and
                // sliders each find it.
                final JsonElement value = this.state.get(index);
                result.put("#custom_text", element.has("text") ? element.get("text") : new JsonPrimitive(""));
                result.put("#custom_tooltip_text", element.has("tooltip") ? element.get("tooltip") : new JsonPrimitive(""));
                result.put("#custom_toggle_state", value);
                result.put("#custom_toggle_enabled", new JsonPrimitive(true));
                result.put("#custom_input_text", value);
                result.put("#custom_placeholder_text", element.has("placeholder") ? element.get("placeholder") : new JsonPrimitive(""));
                result.put("#custom_input_enabled", new JsonPrimitive(true));
                result.put("#custom_slider_enabled", new JsonPrimitive(true));
                result.put("#custom_slider_timeout", new JsonPrimitive(0));
                if ("slider".equals(string(element, "type"))) {
                    final float minimum = element.get("min").getAsFloat();
                    final float maximum = Math.max(minimum, element.get("max").getAsFloat());
                    if (!Float.isFinite(minimum) || !Float.isFinite(maximum) || maximum == minimum) throw new IllegalArgumentException("Custom slider has no finite range");
                    // Slider state is normalized into 0..1: min 0, max 10 and value 5 give 0.5.
                    // Non-finite bounds, or a max not above min, throw.
                    result.put("#custom_slider_value", new JsonPrimitive((value.getAsFloat() - minimum) / (maximum - minimum)));
                } else {
                    result.put("#custom_slider_value", value);
                }
                if ("slider".equals(string(element, "type"))) {
                    final float step = element.has("step") ? element.get("step").getAsFloat() : 1f;
                    // Whole-number steps show the value floored to an int (7.9 gives "7");
                    // fractional steps use %f in the root locale (2.5 gives "2.500000").
                    final String number = step == Math.floor(step) ? Integer.toString((int) Math.floor(value.getAsFloat())) : String.format(Locale.ROOT, "%f", value.getAsFloat());
                    result.put("#custom_slider_text", new JsonPrimitive(this.sliderCaption(element, number)));
                }
                result.put("#custom_slider_text_value", value);
                result.put("#custom_slider_step_value", value);
                result.put("#custom_slider_steps", new JsonPrimitive(options(element).size()));
                // The caption is the option at the state value when that value is a number within
                // the option range, else an empty string; it backs both step-slider text and
                // dropdown option text.
                final JsonElement caption = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber() && value.getAsInt() >= 0 && value.getAsInt() < options(element).size()
                    ? options(element).get(value.getAsInt())
                    : new JsonPrimitive("");
                result.put("#custom_slider_step_text", new JsonPrimitive(this.sliderCaption(element, UiExpression.text(caption))));
                result.put("#custom_slider_step_text_value", caption);
                result.put("#dropdown_option_text", caption);
                result.put("#custom_dropdown_length", new JsonPrimitive(options(element).size()));
                // True when this element's index is in expanded.
                result.put("#custom_dropdown", new JsonPrimitive(this.expanded.contains(index)));
            }
            result.put("#form_button_text", element.has("text") ? element.get("text") : new JsonPrimitive(""));
            result.put("#form_button_index", new JsonPrimitive(this.buttonIndices[index]));
            // #collection_index is set only for element rows, which decorate relies on to tell
            // element buttons from buttons outside any row.
            result.put("#collection_index", new JsonPrimitive(index));
            // A missing or non-object image yields an empty texture with the "path" file system.
            final JsonObject image = element.has("image") && element.get("image").isJsonObject() ? element.getAsJsonObject("image") : new JsonObject();
            result.put("#form_button_texture", image.has("data") ? image.get("data") : new JsonPrimitive(""));
            result.put("#form_button_texture_file_system", image.has("type") ? image.get("type") : new JsonPrimitive("path"));
        }
        // In an option row the radio caption is the option at the row index, and the row is
        // toggled when the element's state equals that index, so state 2 toggles only the third
        // row.
        if (this.custom && index >= 0 && scope != null && scope.parent() != null && Set.of("custom_dropdown", "custom_multiselect").contains(scope.collection())) {
            result.put("#custom_radio_text", options(this.elements.get(index).getAsJsonObject()).get(scope.index()));
            result.put("#custom_radio_toggled", new JsonPrimitive(this.state.get(index).getAsInt() == scope.index()));
        }
        return result;
    }

    private String sliderCaption(final JsonObject element, final String value) {
        final String text = element.has("text") ? UiExpression.text(element.get("text")) : "";
        // Fills the options.sliderLabelFormat translation with the element's text and the
        // formatted value.
        return BedrockTranslator.translate("options.sliderLabelFormat", this.translator::apply, new Object[]{text, value});
    }

    private static JsonArray options(final JsonObject element) {
        // Step sliders keep their choices under "steps", other types under "options"; a missing or
        // non-array entry yields a new empty array.
        final String name = "step_slider".equals(string(element, "type")) ? "steps" : "options";
        return element.has(name) && element.get(name).isJsonArray() ? element.getAsJsonArray(name) : new JsonArray();
    }

    private static String string(final JsonObject object, final String key) {
        return JsonUiProgram.string(object, key);
    }
}
