/*
 * Checks that ContainerUi resolves a chest menu through a pack's chest screen: the title label
 * takes the menu title, and the grid makes one slot template per container slot, with each label
 * reading its slot's stack count from the container_items collection. The pack is one layer given
 * as a map from path to JSON bytes, and the labels helper flattens the resolved scene in visit
 * order.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ContainerUiTest {

    @Test
    void chestSceneShowsTheTitleAndEachSlotsCount() {
        // The grid's 9 by 3 dimensions and the chest.slot template decide how many slot controls
        // are made; the label binding takes #inventory_stack_count from each collection entry.
        final JsonUiProgram program = new JsonUiProgram(List.of(Map.of("ui/chest_screen.json", """
                {"namespace": "chest",
                 "small_chest_screen": {"type": "panel", "controls": [{"title": {"type": "label", "text": "$container_title"}},
                   {"grid": {"type": "grid", "grid_item_template": "chest.slot", "collection_name": "container_items", "grid_dimensions": [9, 3]}}]},
                 "slot": {"type": "panel", "controls": [{"count": {"type": "label", "text": "#inventory_stack_count",
                   "bindings": [{"binding_name": "#inventory_stack_count", "binding_type": "collection", "binding_collection_name": "container_items"}]}}]}}
                """.getBytes(StandardCharsets.UTF_8))));
        // 27 container slots plus the player's 36; only slot 1 holds a stack, of 5, so a single
        // slot label should show a number.
        final List<ContainerUi.Slot> slots = IntStream.range(0, 27 + 36)
                .mapToObj(slot -> new ContainerUi.Slot(slot, Map.<String, JsonElement>of("#inventory_stack_count", new JsonPrimitive(slot == 1 ? 5 : 0)))).toList();

        // Menu id 3 and the title "Chest" should come out as the scene's menu_id and the text of
        // the first label.
        final JsonObject scene = new ContainerUi(program).resolve(new ContainerUi.MenuView(3, ContainerUi.Kind.CHEST_3_ROWS, "Chest", slots, Map.of(), List.of()));
        assertEquals(3, scene.get("menu_id").getAsInt());
        final List<String> labels = labels(scene.getAsJsonObject("root"), new ArrayList<>());
        // One title label plus 27 slot labels: the grid stops at its 9 by 3 cells, so the 36
        // player slots in the view get no controls.
        assertEquals(1 + 27, labels.size());
        // A count of 0 shows as an empty label while slot 1 shows "5", so the first four labels
        // read title, slot 0, slot 1, slot 2.
        assertEquals(List.of("Chest", "", "5", ""), labels.subList(0, 4));
    }

    /**
     * Collects in pre-order, a node's own label before its children, which keeps the list in scene
     * order.
     */
    private static List<String> labels(final JsonObject node, final List<String> texts) {
        if ("label".equals(node.get("type").getAsString())) texts.add(node.get("text").getAsString());
        for (final JsonElement child : node.getAsJsonArray("children")) labels(child.getAsJsonObject(), texts);
        return texts;
    }

}
