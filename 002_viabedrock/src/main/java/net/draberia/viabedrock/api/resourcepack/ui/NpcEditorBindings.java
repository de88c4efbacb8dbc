/*
 * Takes a snapshot of an NpcEditorState when constructed: screen-wide globals, plus one variable
 * map for each row of the button and skin collections. bindings merges a row's variables over the
 * globals, following the Scope given. decorate adds to each edit box, button and toggle node what
 * the editor needs to act on it. Nothing reads the state again after construction, so a new
 * instance is needed to show later changes.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.IntStream;

/**
 * Binds the NPC screen to the editor: the teacher view with the main page (basic) or an action
 * page (advanced). Buttons get the editor command they stand for, edit boxes their input index,
 * and rows of the action and skin lists their selection.
 */
final class NpcEditorBindings implements UiBindings {

    private static final String BUTTONS = "student_buttons_collection";
    private static final String SKINS = "skins_collection";

    private final NpcEditorState state;
    private final Map<String, JsonElement> globals = new HashMap<>();
    private final List<Map<String, JsonElement>> buttons;
    private final List<Map<String, JsonElement>> skins;

    NpcEditorBindings(final NpcEditorState state, final UnaryOperator<String> translator) {
        this.state = state;
        // Type 0 marks a URL action; an action with no type counts as a command button.
        this.buttons = state.actions().stream().map(action -> Map.<String, JsonElement>of(
                "#student_button_text", new JsonPrimitive(JsonUiProgram.string(action, "button_name")),
                "#student_button_visible", new JsonPrimitive(true),
                "#is_url_button", new JsonPrimitive(action.has("type") && action.get("type").getAsInt() == 0),
                "#is_command_button", new JsonPrimitive(!action.has("type") || action.get("type").getAsInt() != 0)
        )).toList();
        // One row per skin, each carrying its index from 0 to skinCount - 1.
        this.skins = IntStream.range(0, state.skinCount()).mapToObj(index -> Map.<String, JsonElement>of(
                "#skin_index", new JsonPrimitive(index),
                "#skin_visible", new JsonPrimitive(true)
        )).toList();
        this.globals.put("#title_text", new JsonPrimitive(state.name()));
        this.globals.put("#name_text", new JsonPrimitive(state.name()));
        this.globals.put("#dialogtext", new JsonPrimitive(state.text()));
        // The placeholder is a translation key, so it goes through the translator.
        this.globals.put("#placeholder_dialog_text", new JsonPrimitive(translator.apply(state.placeholderKey(NpcEditorState.TEXT))));
        // On the main page both action values read as empty strings.
        this.globals.put("#action_button_name", new JsonPrimitive(state.text(NpcEditorState.ACTION_NAME)));
        this.globals.put("#action_text", new JsonPrimitive(state.text(NpcEditorState.ACTION_TEXT)));
        this.globals.put("#skin_index", new JsonPrimitive(state.skin()));
        // Three columns, with rows rounded up: 7 buttons give (7 + 2) / 3 = 3 rows, and no buttons
        // give 0.
        this.globals.put("#student_button_grid_dimensions", pair(3, (this.buttons.size() + 2) / 3));
        // Four columns: 5 skins give (5 + 3) / 4 = 2 rows.
        this.globals.put("#skins_grid_dimensions", pair(4, (this.skins.size() + 3) / 4));
        this.globals.put("#teacher_view_visible", new JsonPrimitive(true));
        // A page of -1 means the main page, which shows the basic view; any action page shows the
        // advanced one.
        this.globals.put("#basic_visible", new JsonPrimitive(state.page() < 0));
        this.globals.put("#advanced_visible", new JsonPrimitive(state.page() >= 0));
        // Every one of these flags is bound to false.
        for (final String binding : List.of("#student_view_visible", "#student_model_update", "#maximized_edit_visible", "#im_reader_button_visible", "#tts_enabled", "#is_using_gamepad", "$is_worldbuilder", "$education_edition", "$is_console")) {
            this.globals.put(binding, new JsonPrimitive(false));
        }
    }

    private static JsonArray pair(final int columns, final int rows) {
        final JsonArray result = new JsonArray();
        result.add(columns);
        result.add(rows);
        return result;
    }

    @Override
    public Map<String, JsonElement> globals() {
        // Callers get a copy, so they cannot change the shared globals.
        return Map.copyOf(this.globals);
    }

    @Override
    public String defaultCollection() {
        return BUTTONS;
    }

    @Override
    public boolean ownsCollection(final String name) {
        return BUTTONS.equals(name) || SKINS.equals(name);
    }

    @Override
    public Collection collection(final String name, final Scope parent) {
        // Any other name throws, so callers check ownsCollection first.
        final List<Map<String, JsonElement>> entries = switch (name) {
            case BUTTONS -> this.buttons;
            case SKINS -> this.skins;
            default -> throw new IllegalArgumentException("Unsupported NPC editor collection " + name);
        };
        return new Collection(entries, Map.of("#collection_length", new JsonPrimitive(entries.size())));
    }

    @Override
    public Map<String, JsonElement> variables(final Scope scope) {
        // Without a scope there are no row variables. Otherwise the scope's index picks the row,
        // and an index outside the collection throws.
        return scope == null ? Map.of() : this.collection(scope.collection(), scope.parent()).entries().get(scope.index());
    }

    @Override
    public Map<String, JsonElement> bindings(final Scope scope) {
        // Row values win over globals of the same key; a skin row's #skin_index hides the
        // selected-skin global.
        final Map<String, JsonElement> result = new HashMap<>(this.globals);
        result.putAll(this.variables(scope));
        return result;
    }

    @Override
    public String factoryKey() {
        return "";
    }

    @Override
    public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved, final Scope scope) {
        final String type = JsonUiProgram.string(node, "type");
        if ("edit_box".equals(type)) {
            final JsonObject input = new JsonObject();
            input.addProperty("index", inputIndex(JsonUiProgram.string(node, "text_box_name")));
            input.addProperty("type", "input");
            node.add("input", input);
            return;
        }
        if (!"button".equals(type) && !"toggle".equals(type)) return;
        // The resolved $pressed_button_name is tried first. If it is empty, the first non-empty
        // to_button_id among the button mappings is used.
        String target = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), resolved, 0));
        if (target.isEmpty() && node.has("button_mappings")) {
            for (final JsonElement entry : node.getAsJsonArray("button_mappings")) {
                target = UiExpression.text(JsonUiProgram.resolveValue(entry.getAsJsonObject().get("to_button_id"), resolved, 0));
                if (!target.isEmpty()) break;
            }
        }
        final String command = command(target);
        // Buttons whose id maps to no command stay without one.
        if (command == null) return;
        node.addProperty("command", command);
        // Rows of the action and skin lists tell which entry they stand for.
        final String list = command.equals("skin") ? SKINS : command.equals("edit_action") ? BUTTONS : null;
        // Walks from the innermost scope outward. A skin button inside row 2 of the skins list
        // gets selection 2. If no enclosing row of the matching list is found, no selection is
        // added.
        for (Scope selected = scope; list != null && selected != null; selected = selected.parent()) {
            if (selected.collection().equals(list)) {
                node.addProperty("selection", selected.index());
                return;
            }
        }
    }

    /**
     * Editor text boxes are told apart by their name: the button name, the commands or URL, the
     * NPC name, and otherwise the dialogue text.
     */
    private static int inputIndex(final String textBoxName) {
        // Order decides overlaps: "button_name" contains "name" but is caught by the button test
        // first.
        if (textBoxName.contains("button")) return NpcEditorState.ACTION_NAME;
        if (textBoxName.contains("command") || textBoxName.contains("url")) return NpcEditorState.ACTION_TEXT;
        if (textBoxName.contains("name")) return NpcEditorState.NAME;
        return NpcEditorState.TEXT;
    }

    private static String command(final String button) {
        // The exact exit ids are checked first. After that the first matching word wins: an id
        // containing both "url" and "action" gives url_action, not edit_action.
        if (button.equals("button.menu_exit") || button.equals("button.exit_student")) return "close";
        if (button.contains("back") || button.contains("cancel")) return "cancel";
        if (button.contains("add")) return "add_action";
        if (button.contains("remove") || button.contains("delete")) return "remove_action";
        if (button.contains("url")) return "url_action";
        if (button.contains("command")) return "command_action";
        if (button.contains("skin")) return "skin";
        if (button.equals("button.student_button") || button.contains("action")) return "edit_action";
        return null;
    }

}
