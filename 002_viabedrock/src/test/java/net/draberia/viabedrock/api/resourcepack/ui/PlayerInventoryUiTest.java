/*
 * Checks that PlayerInventoryUi resolves a pack's inventory screen with the recipe book filled
 * from the state's cells. The pack puts a tab label before a recipe grid whose visibility is bound
 * to the layout flag; each grid entry shows the craftable count of one cell, and the labels helper
 * flattens the scene in visit order.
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerInventoryUiTest {

    @Test
    void inventorySceneListsTheRecipeBookWithCraftableCounts() {
        // The grid's visible value is the binding #is_recipe_book_layout, so the second child of
        // the root shows whether the recipe book layout was chosen.
        final JsonUiProgram program = new JsonUiProgram(List.of(Map.of("ui/inventory_screen.json", """
                {"namespace": "crafting",
                 "inventory_screen": {"type": "panel", "controls": [{"tab": {"type": "label", "text": "#tab_label_text"}},
                   {"book": {"type": "grid", "grid_item_template": "crafting.recipe", "collection_name": "recipe_book", "visible": "#is_recipe_book_layout"}}]},
                 "recipe": {"type": "panel", "controls": [{"count": {"type": "label", "text": "#recipe_craftable_count",
                   "bindings": [{"binding_name": "#recipe_craftable_count", "binding_type": "collection", "binding_collection_name": "recipe_book"}]}}]}}
                """.getBytes(StandardCharsets.UTF_8))));
        // Two recipe cells; the expected labels give "3" for the first cell and an empty string
        // for the second.
        final List<PlayerInventoryUi.Cell> cells = List.of(new PlayerInventoryUi.Cell(4, 4, -1, 0, 1, 3, false, false, "", Map.of()),
                new PlayerInventoryUi.Cell(9, 9, -1, 0, 1, 1, false, false, "", Map.of()));
        // The state's ninth argument, "Items", is what the tab label is expected to show.
        final PlayerInventoryUi.State state = new PlayerInventoryUi.State(false, false, 0, 0, 3, 0, false, "", "Items", "", List.of(0, 0, 2, 0), cells, "", -1);
        // 46 empty slots are given for the menu; none of them takes part in the labels checked
        // here.
        final List<ContainerUi.Slot> slots = IntStream.range(0, 46)
                .mapToObj(slot -> new ContainerUi.Slot(slot, Map.<String, JsonElement>of("#inventory_stack_count", new JsonPrimitive(0)))).toList();

        final JsonObject scene = new PlayerInventoryUi(program).resolve(new PlayerInventoryUi.MenuView(0, state, slots, Map.of()));
        final JsonObject root = scene.getAsJsonObject("root");
        // The label order is the tab, then one count label per cell in cell order.
        assertEquals(List.of("Items", "3", ""), labels(root, new ArrayList<>()));
        assertTrue(root.getAsJsonArray("children").get(1).getAsJsonObject().get("visible").getAsBoolean()); // Survival defaults to the recipe book
    }

    private static List<String> labels(final JsonObject node, final List<String> texts) {
        if ("label".equals(node.get("type").getAsString())) texts.add(node.get("text").getAsString());
        for (final JsonElement child : node.getAsJsonArray("children")) labels(child.getAsJsonObject(), texts);
        return texts;
    }

}
