/*
 * Turns an NPC dialogue session or an NPC editor state into a JSON document by resolving the
 * npc_interact screen through a JsonUiProgram. For dialogues, the private Controller supplies
 * bindings: globals for title, text, selected skin and grid sizes, per-entry values for the button
 * and skin collections, and a decorate hook that attaches portraits and gives buttons an action or
 * URL. dialogueInputs flattens a session and its display data into JSON, and resolveDialogue
 * rebuilds the session from that JSON and runs the same resolve path. Each result holds the
 * resolved root, a conversation block and the missing template names, and is rejected above
 * 1048576 UTF-8 bytes.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import net.draberia.viabedrock.protocol.storage.NpcDialogueStorage;

public final class NpcDialogueUi {

    private final JsonUiProgram program;

    public NpcDialogueUi(final JsonUiProgram program) {
        this.program = program;
    }

    /**
     * Fails when the screen resolves to no root. Format 1 marks a dialogue scene, while editor
     * documents use format 2, and the session's response identifier is copied into the scene.
     */
    public JsonObject resolve(final NpcDialogueStorage.Session session, final String name, final String text, final int variant, final JsonObject actorData) {
        final Controller controller = new Controller(session, name, text, variant, actorData);
        final JsonUiProgram.Resolution resolution = this.program.resolveScreen("npc_interact.npc_screen", "npc_interact.npc_screen_contents", controller);
        if (resolution.root() == null) throw new IllegalArgumentException("NPC screen has no content");

        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("response_id", session.responseIdentifier());
        scene.add("root", resolution.root());
        final JsonObject conversation = new JsonObject();
        conversation.addProperty("title", name);
        conversation.addProperty("content", text);
        scene.add("conversation", conversation);
        final JsonArray missing = new JsonArray();
        resolution.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        // The scene is serialized once more only to measure it; the check comes last, so root,
        // conversation and missing templates all count toward the limit.
        if (scene.toString().getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new IllegalArgumentException("NPC scene exceeds the payload limit");
        }
        return scene;
    }

    /**
     * Produces the exact JSON shape that resolveDialogue reads back. A url key is present only for
     * URL buttons. actor_data is deep-copied, so later changes to the caller's object don't reach
     * the inputs.
     */
    public static JsonObject dialogueInputs(final NpcDialogueStorage.Session session, final String name, final String text, final int variant, final JsonObject actorData) {
        final JsonObject inputs = new JsonObject();
        inputs.addProperty("unique_id", session.uniqueId());
        inputs.addProperty("runtime_id", session.runtimeId());
        inputs.addProperty("scene", session.scene());
        inputs.addProperty("response_id", session.responseIdentifier());
        final JsonArray buttons = new JsonArray();
        for (final NpcDialogueStorage.Button button : session.buttons()) {
            final JsonObject entry = new JsonObject();
            entry.addProperty("index", button.index());
            entry.addProperty("name", button.name());
            if (button.url() != null) entry.addProperty("url", button.url());
            buttons.add(entry);
        }
        inputs.add("buttons", buttons);
        inputs.addProperty("name", name);
        inputs.addProperty("text", text);
        inputs.addProperty("variant", variant);
        inputs.add("actor_data", actorData.deepCopy());
        return inputs;
    }

    public JsonObject resolveDialogue(final JsonObject inputs) {
        final JsonArray entries = inputs.getAsJsonArray("buttons");
        // The 256-action cap is checked before any entry is parsed.
        if (entries.size() > 256) {
            throw new IllegalArgumentException("NPC dialogue has more than 256 actions");
        }
        final List<NpcDialogueStorage.Button> buttons = new ArrayList<>();
        for (final JsonElement entry : entries) {
            final JsonObject button = entry.getAsJsonObject();
            buttons.add(new NpcDialogueStorage.Button(button.get("index").getAsInt(), button.get("name").getAsString(), button.has("url") ? button.get("url").getAsString() : null));
        }

        // A missing key makes get return null and the following getAs call fail. List.copyOf hands
        // the session an unmodifiable list.
        final NpcDialogueStorage.Session session = new NpcDialogueStorage.Session(
            inputs.get("unique_id").getAsLong(),
            inputs.get("runtime_id").getAsLong(),
            inputs.get("scene").getAsString(),
            inputs.get("response_id").getAsString(),
            List.copyOf(buttons),
            false
        );
        return this.resolve(session, inputs.get("name").getAsString(), inputs.get("text").getAsString(), inputs.get("variant").getAsInt(), inputs.getAsJsonObject("actor_data"));
    }

    /**
     * Looks up the placeholder key that the editor state picks for this input index and translates
     * it through the program's texts.
     */
    public String placeholder(final NpcEditorState state, final int input) {
        return this.program.translate(state.placeholderKey(input));
    }

    /**
     * Uses NpcEditorBindings instead of Controller. response_id is copied as the raw element from
     * the editor's source JSON, and the conversation carries only the title, with no content.
     */
    public JsonObject resolve(final NpcEditorState state) {
        final JsonUiProgram.Resolution resolution = this.program.resolveScreen(
            "npc_interact.npc_screen",
            "npc_interact.npc_screen_contents",
            new NpcEditorBindings(state, this.program::translate)
        );
        if (resolution.root() == null) throw new IllegalArgumentException("NPC editor has no content");

        final JsonObject document = new JsonObject();
        document.addProperty("format", 2);
        document.add("response_id", state.source().get("response_id"));
        document.add("root", resolution.root());
        final JsonObject conversation = new JsonObject();
        conversation.addProperty("title", state.name());
        document.add("conversation", conversation);
        final JsonArray missing = new JsonArray();
        resolution.missingTemplates().forEach(missing::add);
        document.add("missing_templates", missing);
        if (document.toString().getBytes(StandardCharsets.UTF_8).length > 1048576) {
            throw new IllegalArgumentException("NPC editor exceeds the payload limit");
        }
        return document;
    }

    /**
     * Binding provider for one dialogue resolution. It owns the buttons collection (the default)
     * and the skins collection, and it answers per-entry lookups by indexing into the list of the
     * scope's collection.
     */
    private static final class Controller implements UiBindings {

        private static final String BUTTONS = "student_buttons_collection";
        private static final String SKINS = "skins_collection";

        private final NpcDialogueStorage.Session session;
        private final JsonObject portrait;
        private final List<Map<String, JsonElement>> buttons;
        private final List<Map<String, JsonElement>> skins;
        private final Map<String, JsonElement> globals = new HashMap<>();

        private Controller(final NpcDialogueStorage.Session session, final String name, final String text, final int variant, final JsonObject actorData) {
            this.session = session;
            this.portrait = new JsonObject();
            this.portrait.addProperty("unique_id", session.uniqueId());
            this.portrait.addProperty("variant", variant);
            this.portrait.add("actor_data", actorData.deepCopy());

            // skin_list is optional; when it is absent, the skin collection is empty and the
            // selected skin stays 0.
            final JsonArray skinList = actorData.has("skin_list") ? actorData.getAsJsonArray("skin_list") : new JsonArray();
            if (skinList.size() > 256) {
                throw new IllegalArgumentException("NPC appearance list exceeds its limit");
            }
            int selectedSkin = 0;
            // Picks the first skin whose variant equals the requested one. intValueExact throws if
            // that variant is fractional or outside int range. When nothing matches, index 0 stays
            // selected, even for an empty list.
            for (int i = 0; i < skinList.size(); i++) {
                if (skinList.get(i).getAsJsonObject().get("variant").getAsBigDecimal().intValueExact() == variant) {
                    selectedSkin = i;
                    break;
                }
            }
            this.skins = IntStream.range(0, skinList.size()).mapToObj(index -> Map.<String, JsonElement>of(
                "#skin_index", new JsonPrimitive(index),
                "#skin_visible", new JsonPrimitive(true)
            )).toList();
            // URL and command buttons are told apart only by whether url is null.
            this.buttons = session.buttons().stream().map(button -> Map.<String, JsonElement>of(
                "#student_button_text", new JsonPrimitive(button.name()),
                "#student_button_visible", new JsonPrimitive(true),
                "#is_url_button", new JsonPrimitive(button.url() != null),
                "#is_command_button", new JsonPrimitive(button.url() == null)
            )).toList();

            this.globals.put("#title_text", new JsonPrimitive(name));
            this.globals.put("#name_text", new JsonPrimitive(name));
            this.globals.put("#dialogtext", new JsonPrimitive(text));
            this.globals.put("#placeholder_dialog_text", new JsonPrimitive(""));
            this.globals.put("#skin_index", new JsonPrimitive(selectedSkin));
            // Row counts round up: 7 buttons in 3 columns give (7+2)/3 = 3 rows, and 9 skins in 4
            // columns give (9+3)/4 = 3 rows. An empty collection gives 0 rows.
            this.globals.put("#student_button_grid_dimensions", pair(3, (this.buttons.size() + 2) / 3));
            this.globals.put("#skins_grid_dimensions", pair(4, (this.skins.size() + 3) / 4));
            for (final String binding : List.of("#student_view_visible", "#student_model_update")) {
                this.globals.put(binding, new JsonPrimitive(true));
            }
            // These bindings are fixed false, which turns off the teacher and editor views and the
            // platform flags for every dialogue.
            for (final String binding : List.of("#teacher_view_visible", "#basic_visible", "#advanced_visible", "#maximized_edit_visible", "#im_reader_button_visible", "#tts_enabled", "#is_using_gamepad", "$is_worldbuilder", "$education_edition", "$is_console")) {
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
            // Returns an unmodifiable copy, so the program cannot alter the controller's globals.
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
            // Names outside the two owned collections throw. The parent scope is ignored, so
            // nested lookups see the same lists.
            final List<Map<String, JsonElement>> entries = switch (name) {
                case BUTTONS -> this.buttons;
                case SKINS -> this.skins;
                default -> throw new IllegalArgumentException("Unsupported NPC conversation collection " + name);
            };
            return new Collection(entries, Map.of("#collection_length", new JsonPrimitive(entries.size())));
        }

        @Override
        public Map<String, JsonElement> variables(final Scope scope) {
            // A null scope is the top level and has no per-entry variables. Otherwise the result
            // is the entry at scope.index() in that collection, and an index out of range throws.
            return scope == null ? Map.of() : this.collection(scope.collection(), scope.parent()).entries().get(scope.index());
        }

        @Override
        public Map<String, JsonElement> bindings(final Scope scope) {
            // Entry variables overwrite globals with the same key. For example, inside a skin
            // entry #skin_index is that entry's own index, not the selected skin.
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
            // The portrait copy takes skin_index from the resolved bindings. Inside a skin entry
            // that is the entry's index, and at the top level it is the selected skin.
            if ("actor_portrait_renderer".equals(JsonUiProgram.string(node, "renderer"))) {
                final JsonObject portrait = this.portrait.deepCopy();
                portrait.add("skin_index", resolved.get("#skin_index"));
                node.add("actor_portrait", portrait);
            }

            if (!"button".equals(JsonUiProgram.string(node, "type"))) return;
            // The default target is whatever $pressed_button_name resolves to. The first
            // button_mappings entry whose to_button_id resolves to one of the three recognised ids
            // replaces it, and unrecognised mappings are skipped.
            String target = UiExpression.text(JsonUiProgram.resolveValue(new JsonPrimitive("$pressed_button_name"), resolved, 0));
            if (node.has("button_mappings")) {
                for (final JsonElement entry : node.getAsJsonArray("button_mappings")) {
                    final String mapped = UiExpression.text(JsonUiProgram.resolveValue(entry.getAsJsonObject().get("to_button_id"), resolved, 0));
                    if (mapped.equals("button.student_button") || mapped.equals("button.exit_student") || mapped.equals("button.menu_exit")) {
                        target = mapped;
                        break;
                    }
                }
            }
            // Exit buttons get action -1; student buttons get their command index or their URL
            if (target.equals("button.exit_student") || target.equals("button.menu_exit")) {
                node.addProperty("action", -1);
            } else if (target.equals("button.student_button")) {
                // Walks outward from the innermost scope to the nearest buttons-collection entry;
                // that entry's position picks the session button. The action written is the
                // button's own index, which need not equal its position. A URL button gets no
                // action, and outside any button entry nothing is added.
                for (Scope selected = scope; selected != null; selected = selected.parent()) {
                    if (selected.collection().equals(BUTTONS)) {
                        final NpcDialogueStorage.Button button = this.session.buttons().get(selected.index());
                        if (button.url() == null) {
                            node.addProperty("action", button.index());
                        } else {
                            node.addProperty("url", button.url());
                        }
                        return;
                    }
                }
            }
        }
    }
}
