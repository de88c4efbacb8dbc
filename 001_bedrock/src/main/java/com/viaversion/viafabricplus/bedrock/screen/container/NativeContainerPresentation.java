/*
 * Holds the state of one native container screen: its ContainerUi program, kind, slot count,
 * latest data values and local toggle states. A revision counter rises whenever data or toggles
 * actually change, so callers can compare revision() to spot a stale render. resolve() builds a
 * Frame from the program and also seeds defaults for toggle nodes it finds in the scene;
 * localControls() reports whether any were found.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonParser;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ui.BundleTooltipUi;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

final class NativeContainerPresentation implements NativeInventoryPresentation {
    private final ContainerUi program;
    private final ContainerUi.Kind kind;
    private final int containerSlots;
    private List<Integer> data;
    /**
     * Starts at 0, and the constructor's data() call raises it to 1 because data is still null and
     * no list equals null.
     */
    private long revision;
    /**
     * Keyed by the toggle's binding name, or by its name when the binding name is absent or empty;
     * only defaults() adds keys, so toggles() ignores names not yet resolved.
     */
    private final Map<String, Boolean> toggles = new HashMap<>();

    NativeContainerPresentation(ContainerUi program, ContainerUi.Kind kind, List<Integer> data) {
        this(program, kind, kind.containerSlots(), data);
    }

    NativeContainerPresentation(ContainerUi program, ContainerUi.Kind kind, int containerSlots, List<Integer> data) {
        kind.validateContainerSlots(containerSlots);
        this.program = program;
        this.kind = kind;
        this.containerSlots = containerSlots;
        data(data);
    }

    ContainerUi.Kind kind() {
        return kind;
    }

    void data(List<Integer> values) {
        kind.validateData(values);
        // An equal list leaves revision unchanged; a changed list is stored as an immutable copy.
        if (!values.equals(data)) {
            data = List.copyOf(values);
            revision++;
        }
    }

    @Override
    public long revision() {
        return revision;
    }

    @Override
    public Frame resolve(int menuId, String title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor, Boolean showTags, BundleTooltipUi.View tooltip) {
        final ContainerUi.MenuView view = new ContainerUi.MenuView(menuId, kind, title, slots, cursor, data, containerSlots);
        // Resolve again once default values for newly found toggles were filled in.
        JsonObject scene = program.resolve(view, tooltip, toggles);
        // defaults() returns true only when it added a toggle, so the scene is resolved a second
        // time just once, now with the seeded values.
        if (scene != null && defaults(scene.getAsJsonObject("root"))) {
            scene = program.resolve(view, tooltip, toggles);
        }
        if (scene == null) throw new IllegalArgumentException("Unresolved native inventory presentation");
        return new Frame(scene, containerSlots, Map.of(), Map.of());
    }

    private boolean defaults(JsonObject node) {
        boolean added = false;
        if (node.has("type") && node.get("type").getAsString().equals("toggle")) {
            final String alias = node.has("toggle_view_binding_name") && !node.get("toggle_view_binding_name").getAsString().isEmpty() ? node.get("toggle_view_binding_name").getAsString() : node.get("name").getAsString();
            if (!alias.isEmpty() && !toggles.containsKey(alias)) {
                final int index = node.has("collection_index") ? node.get("collection_index").getAsInt() : 0;
                // The node is reserialised and parsed with the com.google.gson parser because
                // NativeUiToggle.parse receives that JsonObject type, not the relocated one the
                // scene uses.
                toggles.put(alias, NativeUiToggle.parse(JsonParser.parseString(node.toString()).getAsJsonObject()).initialChecked(index));
                added = true;
            }
        }
        if (node.has("children")) for (JsonElement child : node.getAsJsonArray("children")) added |= defaults(child.getAsJsonObject());
        return added;
    }

    boolean localControls() {
        return !toggles.isEmpty();
    }

    boolean toggles(Map<String, Boolean> values) {
        boolean changed = false;
        for (Map.Entry<String, Boolean> entry : values.entrySet()) {
            // Keys with no seeded toggle are skipped, and a value equal to the stored one counts
            // as no change.
            if (toggles.containsKey(entry.getKey()) && !toggles.get(entry.getKey()).equals(entry.getValue())) {
                toggles.put(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) revision++;
        return changed;
    }
}
