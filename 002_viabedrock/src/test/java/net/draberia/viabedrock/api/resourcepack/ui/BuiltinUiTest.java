/*
 * Checks the UI screens that JsonUiProgram gives with no server pack layers. One test resolves the
 * NPC dialogue scene and walks only its visible controls to find the inputs, commands and action
 * labels, then asks whether the container, cooking and player inventory screens are offered; the
 * other resolves chest menus to see which one limits its action scope. The shared program field is
 * reused by every screen object, and the chestMenu and visibleControls helpers build the menu
 * input and flatten the resolved tree.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BuiltinUiTest {

    /** A program of the built-in UI alone, as a client without server packs builds it. */
    private final JsonUiProgram program = new JsonUiProgram(List.of(), pack -> false, UnaryOperator.identity());

    @Test
    void builtinUiShowsTheNpcEditorAndTheContainerScreens() {
        // One action is given so that its button label, "Wave", has to appear among the visible
        // controls.
        final NpcEditorState state = new NpcEditorState(JsonParser.parseString("{\"response_id\": \"viabedrock:npc/1\", \"name\": \"Guide\", \"text\": \"Hi\", "
                + "\"actions\": [{\"button_name\": \"Wave\", \"text\": \"say hi\", \"type\": 1}]}").getAsJsonObject());
        final List<JsonObject> controls = new ArrayList<>();
        // The scene's root is walked depth first, so the controls list keeps their on-screen
        // order, which the following assertions depend on.
        visibleControls(new NpcDialogueUi(this.program).resolve(state).getAsJsonObject("root"), controls);

        // Only the name and text inputs are visible here; the action inputs stay hidden because no
        // action is being edited.
        assertEquals(List.of(NpcEditorState.NAME, NpcEditorState.TEXT), controls.stream().filter(node -> node.has("input"))
                .map(node -> node.getAsJsonObject("input").get("index").getAsInt()).toList());
        // The command order is checked as well as the names, since the list follows the order in
        // which controls are visited.
        assertEquals(List.of("edit_action", "add_action", "close"), controls.stream().filter(node -> node.has("command"))
                .map(node -> node.get("command").getAsString()).toList());
        assertTrue(controls.stream().anyMatch(node -> "Wave".equals(JsonUiProgram.string(node, "text"))));
        // presents is expected to be true for these kinds with no packs at all, meaning the
        // built-in program covers them.
        assertTrue(new ContainerUi(this.program).presents(ContainerUi.Kind.CHEST_6_ROWS) && new CookingUi(this.program).presents(CookingUi.Family.SMOKER));
        // The player inventory screen is checked for both values of its flag, so each of its two
        // layouts has a built-in scene.
        assertTrue(new PlayerInventoryUi(this.program).presents(false) && new PlayerInventoryUi(this.program).presents(true));
    }

    @Test
    void builtinChestScreenGivesOnlyALogicalChestItsCountOneScope() {
        // The context is the chest title key with its flag set to true; the same screen object
        // then resolves both chest menus below.
        final ContainerUi chest = ContainerUi.forContext(this.program, new ContainerUi.Title("container.chest", true), true);

        // The 9 passed to actionScope matches the nine container slots of the logical chest menu;
        // its scope is a subset covering slots 0 to 8.
        final ContainerUi.ActionScope logical = ContainerUi.actionScope(chest.resolve(chestMenu(ContainerUi.Kind.LOGICAL_CHEST, 9)), 9);
        assertTrue(logical.subset());
        assertEquals(IntStream.range(0, 9).boxed().collect(Collectors.toSet()), logical.slots());
        // A three-row chest resolved by the same screen does not get a subset scope, so only the
        // logical chest is narrowed.
        assertFalse(ContainerUi.actionScope(chest.resolve(chestMenu(ContainerUi.Kind.CHEST_3_ROWS, 27)), 27).subset());
    }

    /** A chest menu of empty slots, each with its hover text, and the player's 36 slots. */
    private static ContainerUi.MenuView chestMenu(final ContainerUi.Kind kind, final int containerSlots) {
        final List<ContainerUi.Slot> slots = IntStream.range(0, containerSlots + 36).mapToObj(slot -> new ContainerUi.Slot(slot,
                Map.<String, JsonElement>of("#inventory_stack_count", new JsonPrimitive(0), "#hover_text", new JsonPrimitive("")))).toList();
        // The last argument repeats the container slot count, so slots from that index on are the
        // 36 player slots.
        return new ContainerUi.MenuView(2, kind, "container.chest", slots, Map.of(), List.of(), containerSlots);
    }

    /**
     * Returns at the first hidden node without visiting its children, so controls inside a hidden
     * panel are never collected even if they are marked visible.
     */
    private static void visibleControls(final JsonObject node, final List<JsonObject> result) {
        if (!node.get("visible").getAsBoolean()) return;
        result.add(node);
        for (final JsonElement child : node.getAsJsonArray("children")) visibleControls(child.getAsJsonObject(), result);
    }

}
