/*
 * Describes the HUD chat scene for one chat line. It wraps a text and a fixed list of factory
 * instances for the "chat_item_factory" control, and serves them as bindings while a JsonUiProgram
 * is resolved. The inherited resolve prunes the program's tree down to the chat factory, while
 * javaVisible resolves the "hud.chat_grid_item" definition directly and looks for label text in
 * the result. Inside the "chat_text_grid" collection, in any non-null variable scope and
 * throughout javaVisible, the bindings are the globals plus "#chat_text" and "#text" set to the
 * text. hasContent and instance are static helpers that need no object.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class HudChatUi extends HudFactoryUi {

    private final String text;
    /**
     * Copied into an immutable list and returned as-is for the chat factory control.
     */
    private final List<UiFactoryInstances.Instance> instances;

    public HudChatUi(final String text, final List<UiFactoryInstances.Instance> instances) {
        // Controller values for the chat factory, a chat item lifetime of 10 and
        // "#on_new_death_screen" false, are merged into the base globals.
        super("chat_item_factory", "chat_item", Map.of(
                "#on_new_death_screen", new JsonPrimitive(false),
                "$chat_item_lifetime", new JsonPrimitive(10)
        ));
        this.text = text;
        this.instances = List.copyOf(instances);
    }

    public boolean javaVisible(final JsonUiProgram program) {
        try {
            // The anonymous bindings hand the chat values to globals, variables and bindings
            // alike, whatever the scope, and default to the "chat_text_grid" collection.
            final JsonUiProgram.Resolution direct = program.resolve("hud.chat_grid_item", new UiBindings() {
                @Override
                public boolean ownsCollection(final String name) {
                    return HudChatUi.this.ownsCollection(name);
                }

                @Override
                public String defaultCollection() {
                    return "chat_text_grid";
                }

                @Override
                public Collection collection(final String name, final Scope parent) {
                    return HudChatUi.this.collection(name, parent);
                }

                @Override
                public Map<String, JsonElement> globals() {
                    return HudChatUi.this.chatValues();
                }

                @Override
                public Map<String, JsonElement> variables(final Scope scope) {
                    return this.globals();
                }

                @Override
                public Map<String, JsonElement> bindings(final Scope scope) {
                    return this.globals();
                }

                @Override
                public String factoryKey() {
                    return "chat_item";
                }

                @Override
                public void decorate(final JsonObject root, final JsonObject owner, final Map<String, JsonElement> values, final Scope scope) {
                }
            });
            // Gives false only when the definition was required, resolved to a root, left no
            // template missing and its tree shows no label with text; every other outcome counts
            // as visible.
            return !direct.requiredDefinitions().contains("hud.chat_grid_item") || direct.root() == null || !direct.missingTemplates().isEmpty() || hasText(direct.root());
        } catch (final RuntimeException e) {
            // A failed resolution also counts as visible.
            return true;
        }
    }

    /**
     * True when the scene's root holds a visible label with text or a visible image with a
     * texture; a null scene gives false.
     */
    public static boolean hasContent(final JsonObject scene) {
        return scene != null && content(scene.getAsJsonObject("root"), false);
    }

    private static boolean hasText(final JsonObject node) {
        return content(node, true);
    }

    /**
     * Depth-first search: a node that is ignored or not visible hides its whole subtree, so
     * nothing beneath it is examined.
     */
    private static boolean content(final JsonObject node, final boolean textOnly) {
        if (node.has("ignored") && UiExpression.truth(node.get("ignored")) || node.has("visible") && !UiExpression.truth(node.get("visible"))) {
            return false;
        }
        // In text-only mode images never count, so a tree holding only images gives false.
        if (JsonUiProgram.string(node, "type").equals("label") && node.has("text") && !UiExpression.text(node.get("text")).isEmpty()
                || !textOnly && JsonUiProgram.string(node, "type").equals("image") && !JsonUiProgram.string(node, "texture").isEmpty()) {
            return true;
        }
        final JsonArray children = node.getAsJsonArray("children");
        if (children != null) {
            for (final JsonElement child : children) {
                if (content(child.getAsJsonObject(), textOnly)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds one chat factory instance, storing the same text under "$chat_text", "#chat_text" and
     * "#text".
     */
    public static UiFactoryInstances.Instance instance(final long instanceId, final String text) {
        final JsonObject properties = new JsonObject();
        properties.addProperty("control_id", "chat_item");
        properties.addProperty("name", "chat_grid_item");
        properties.addProperty("$chat_text", text);
        properties.addProperty("#chat_text", text);
        properties.addProperty("#text", text);
        return new UiFactoryInstances.Instance(instanceId, properties);
    }

    @Override
    public List<UiFactoryInstances.Instance> factoryInstances(final String controlName, final Scope parent) {
        return controlName.equals("chat_item_factory") ? this.instances : null;
    }

    @Override
    public boolean createsFactoryControl(final String definition) {
        // Every definition except "hud.chat_grid_item" yields true.
        return !definition.equals("hud.chat_grid_item");
    }

    @Override
    public boolean ownsCollection(final String name) {
        return name.equals("chat_text_grid");
    }

    @Override
    public Collection collection(final String name, final Scope parent) {
        // The grid gets a single row of chat values; other names fall back to the base class's
        // empty collection.
        return name.equals("chat_text_grid")
                ? new Collection(List.of(this.chatValues()), Map.of())
                : super.collection(name, parent);
    }

    /**
     * Returns a fresh mutable copy, because the base globals map is immutable and must stay
     * unchanged for other callers.
     */
    private Map<String, JsonElement> chatValues() {
        final Map<String, JsonElement> values = new HashMap<>(this.globals());
        values.put("#chat_text", new JsonPrimitive(this.text));
        values.put("#text", new JsonPrimitive(this.text));
        return values;
    }

    @Override
    public Map<String, JsonElement> bindings(final Scope scope) {
        return scope != null && scope.collection().equals("chat_text_grid") ? this.chatValues() : super.bindings(scope);
    }

    @Override
    public Map<String, JsonElement> variables(final Scope scope) {
        // With no scope only the base globals are bound, so the chat text appears only once
        // resolution is inside some scope.
        return scope == null ? this.globals() : this.chatValues();
    }

}
