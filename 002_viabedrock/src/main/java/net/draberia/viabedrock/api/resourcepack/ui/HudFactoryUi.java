/*
 * Base for HUD scenes built around one factory control: subclasses pass a factory name, a control
 * key and controller values, and the object then serves as the UiBindings while a JsonUiProgram
 * resolves that factory. resolve asks the program for the factory's tree, factoryBranches prunes
 * it to the visible paths that reach the factory, and the pruned root is wrapped as a scene with
 * "format" 1. Every binding hook here returns the same immutable globals, no collection is owned
 * and decorate does nothing, so subclasses override only the hooks they need.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class HudFactoryUi implements UiBindings {

    /**
     * Immutable after construction, so subclasses copy it before adding entries.
     */
    private final Map<String, JsonElement> values;
    private final String factoryName;
    private final String controlKey;

    protected HudFactoryUi(final String factoryName, final String controlKey, final Map<String, JsonElement> controllerValues) {
        this.factoryName = factoryName;
        this.controlKey = controlKey;
        final JsonArray collection = new JsonArray();
        collection.add(controlKey);
        // Controller values go in first, so the four HUD keys below replace any same-named
        // controller value.
        final Map<String, JsonElement> values = new HashMap<>(controllerValues);
        values.put("#hud_visible", new JsonPrimitive(true));
        values.put("#hud_alpha", new JsonPrimitive(1));
        values.put("#hud_propagate_alpha", new JsonPrimitive(true));
        // A one-element array holding the control key, e.g. ["chat_item"] for the chat subclass.
        values.put("#collection_length", collection);
        this.values = Map.copyOf(values);
    }

    /**
     * Returns null instead of throwing when resolution fails with a runtime exception.
     */
    public JsonObject resolve(final JsonUiProgram program) {
        try {
            return resolveScene(program);
        } catch (final RuntimeException e) {
            return null;
        }
    }

    private JsonObject resolveScene(final JsonUiProgram program) {
        final JsonUiProgram.Resolution resolution = program.resolveHudFactory(this.factoryName, this);
        final JsonObject root = factoryBranches(resolution.root());
        // A null root, a tree with no visible path to the factory, or any missing template yields
        // no scene.
        if (root == null || !resolution.missingTemplates().isEmpty()) {
            return null;
        }
        final JsonObject scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.add("root", root);
        // The serialized scene must fit in 1 MiB (1048576 bytes) of UTF-8, else null is returned.
        return scene.toString().getBytes(StandardCharsets.UTF_8).length > 1<<20 ? null : scene;
    }

    // Keeps only the visible branches that lead to the factory control; the
    // factory control keeps its visible direct children.
    private JsonObject factoryBranches(final JsonObject node) {
        if (node == null || node.has("ignored") && UiExpression.truth(node.get("ignored"))
                || node.has("visible") && !UiExpression.truth(node.get("visible"))) {
            return null;
        }
        final JsonArray children = node.getAsJsonArray("children");
        // A node without "factory_name" compares as the empty string.
        final boolean factory = this.factoryName.equals(node.has("factory_name") ? node.get("factory_name").getAsString() : "");
        final JsonArray selected = new JsonArray();
        if (children != null) {
            for (final JsonElement child : children) {
                // Below the factory node only the direct children are filtered for visibility;
                // their own subtrees are kept unpruned.
                final JsonObject branch = factory ? visibleBranch(child.getAsJsonObject()) : factoryBranches(child.getAsJsonObject());
                if (branch != null) {
                    selected.add(branch);
                }
            }
        }
        // A non-factory node survives only when some child led to the factory, while the factory
        // node stays even with no visible children.
        if (selected.isEmpty() && !factory) {
            return null;
        }
        // The copy keeps every other property of the node and replaces only its children.
        final JsonObject result = node.deepCopy();
        result.add("children", selected);
        return result;
    }

    private static JsonObject visibleBranch(final JsonObject node) {
        if (node.has("ignored") && UiExpression.truth(node.get("ignored")) || node.has("visible") && !UiExpression.truth(node.get("visible"))) {
            return null;
        }
        return node;
    }

    @Override
    public Map<String, JsonElement> globals() {
        return this.values;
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
        return new Collection(List.of(), Map.of());
    }

    @Override
    public Map<String, JsonElement> variables(final Scope scope) {
        return this.values;
    }

    @Override
    public Map<String, JsonElement> bindings(final Scope scope) {
        return this.values;
    }

    @Override
    public String factoryKey() {
        return this.controlKey;
    }

    @Override
    public void decorate(final JsonObject root, final JsonObject owner, final Map<String, JsonElement> values, final Scope scope) {
    }

}
