/*
 * Builds the help or encyclopedia scene for one selected topic by resolving the authored host
 * screen twice. The first pass runs only for its side effect: HelpBindings.decorate captures the
 * topic's translated title when it reaches the toggle for the selected index. The second pass uses
 * a fresh HelpBindings with that title in #section_title, and its root becomes the scene.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.List;
import java.util.Map;

final class HelpUi {
    private HelpUi() {
    }

    static JsonObject resolve(final JsonUiProgram program, final boolean encyclopedia, final int selected) {
        // Negative topics are rejected before any resolution.
        if (selected < 0) throw new IllegalArgumentException("Invalid native Help topic");
        final String host = encyclopedia ? "encyclopedia.encyclopedia_screen" : "how_to_play.how_to_play_screen";
        final HelpBindings bindings = new HelpBindings(program, encyclopedia, selected, "");
        program.resolve(host, bindings);
        // No title means no toggle matched the selected index while $section_topic was resolved.
        if (bindings.title == null) throw new IllegalArgumentException("Missing authored Help topic");
        final JsonUiProgram.Resolution resolved = program.resolve(host, new HelpBindings(program, encyclopedia, selected, bindings.title));
        // A null root or any missing template rejects the scene, so the returned missing_templates
        // is always empty.
        if (resolved.root() == null || !resolved.missingTemplates().isEmpty()) throw new IllegalArgumentException("Incomplete authored Help scene");
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.add("root", resolved.root());
        scene.add("missing_templates", new JsonArray());
        return scene;
    }

    private static final class HelpBindings implements UiBindings {
        private final JsonUiProgram program;
        private final int selected;
        private final boolean encyclopedia;
        private final Map<String, JsonElement> globals;
        /**
         * Written only by decorate; the constructor's title argument goes into globals only, so
         * every new instance starts with null.
         */
        private String title;

        private HelpBindings(final JsonUiProgram program, final boolean encyclopedia, final int selected, final String title) {
            this.program = program;
            this.encyclopedia = encyclopedia;
            this.selected = selected;
            // The toggle-state expression makes the toggle whose forced index equals
            // #help_selected_index the toggled one.
            this.globals = Map.of(
                "#keyboard_being_used", new JsonPrimitive(true),
                "#gamepad_being_used", new JsonPrimitive(false),
                "#touch_being_used", new JsonPrimitive(false),
                "#help_selected_index", new JsonPrimitive(selected),
                "$toggle_binding_type", new JsonPrimitive("global"),
                "$toggle_state_binding_name", new JsonPrimitive("($toggle_group_forced_index = #help_selected_index)"),
                "#section_title", new JsonPrimitive(title)
            );
        }

        @Override
        public Map<String, JsonElement> globals() {
            return this.globals;
        }

        @Override
        public String defaultCollection() {
            return "";
        }

        @Override
        public boolean ownsCollection(final String name) {
            return false;
        }

        @Override
        public Collection collection(final String name, final Scope parent) {
            // No collections are supported, so any collection request throws.
            throw new IllegalArgumentException("Unsupported Help collection " + name);
        }

        @Override
        public Map<String, JsonElement> variables(final Scope scope) {
            // Variables and bindings share the same fixed map for every scope.
            return this.globals;
        }

        @Override
        public Map<String, JsonElement> bindings(final Scope scope) {
            return this.globals;
        }

        @Override
        public String factoryKey() {
            return "";
        }

        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved, final Scope scope) {
            // Toggles with a forced index record it as help_topic. For the selected one with
            // $section_topic t, help screens take the translation of howtoplay.t.title, and
            // encyclopedia screens join the encyclopedia title, ": " and the translation of
            // howtoplay.t. A later match overwrites an earlier one.
            if (JsonUiProgram.string(node, "type").equals("toggle") && node.has("toggle_group_forced_index")) {
                final int index = node.get("toggle_group_forced_index").getAsInt();
                node.addProperty("help_topic", index);
                if (index == this.selected && resolved.containsKey("$section_topic")) {
                    final String key = "howtoplay." + resolved.get("$section_topic").getAsString();
                    this.title = this.encyclopedia ? this.program.translate("howtoplay.encyclopedia.title") + ": " + this.program.translate(key) : this.program.translate(key + ".title");
                }
            }
            final String text = JsonUiProgram.string(node, "text");
            // Text of the form #pre_process_abc is replaced by the translation of abc and given a
            // text component, with localize false so it is not translated again.
            if (text.startsWith("#pre_process_")) {
                final String translated = this.program.translate(text.substring("#pre_process_".length()));
                node.addProperty("text", translated);
                node.add("text_component", this.program.textComponent(translated));
                node.addProperty("localize", false);
            }
            if (!node.has("button_mappings")) return;
            for (final JsonElement value : node.getAsJsonArray("button_mappings")) {
                final JsonObject mapping = value.getAsJsonObject();
                for (final String field : List.of("from_button_id", "to_button_id", "mapping_type")) {
                    // Mapping ids and type are resolved to plain text, and ignored is resolved to
                    // a boolean.
                    if (mapping.has(field)) mapping.addProperty(field, UiExpression.text(JsonUiProgram.resolveValue(mapping.get(field), resolved, 0)));
                }
                if (mapping.has("ignored")) mapping.addProperty("ignored", UiExpression.truth(JsonUiProgram.resolveValue(mapping.get("ignored"), resolved, 0)));
                // Only a button mapped to button.menu_exit is marked as closing help, with action
                // 0.
                if (!JsonUiProgram.string(node, "type").equals("button") || !JsonUiProgram.string(mapping, "to_button_id").equals("button.menu_exit")) continue;
                node.addProperty("help_close", true);
                node.addProperty("action", 0);
            }
        }
    }
}
