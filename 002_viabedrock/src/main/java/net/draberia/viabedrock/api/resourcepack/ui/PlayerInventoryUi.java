/*
 * Builds the JSON scene for the player's inventory or crafting-table screen. It hands a
 * Controller, filled with slots, recipe cells and state flags, to a JsonUiProgram and resolves the
 * matching host element. An instance from forContext is bound to one family (crafting table or
 * plain inventory) and to one UiRetainedBindings, which reaches every Controller it builds. An
 * instance from the public constructor has neither, so it accepts menus of both families. The
 * State, Cell and MenuView records check their ranges when they are built, so the Controller can
 * index slots and cells without further checks.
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
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryLayout;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventoryLeftTabIndex;

public final class PlayerInventoryUi {
    private final JsonUiProgram program;
    /**
     * A Boolean so that null can mean "not bound to a family"; it is set only by forContext.
     */
    private final Boolean workbench;
    /**
     * Passed to Controller.retain on every resolve; it is null for instances from the public
     * constructor.
     */
    private final UiRetainedBindings retained;

    public PlayerInventoryUi(final JsonUiProgram program) {
        this(program, null, null);
    }

    private PlayerInventoryUi(final JsonUiProgram program, final Boolean workbench, final UiRetainedBindings retained) {
        this.program = Objects.requireNonNull(program);
        this.workbench = workbench;
        this.retained = retained;
    }

    /**
     * The family given here is fixed for the instance, and resolve rejects menus whose
     * state.workbench differs.
     */
    public static PlayerInventoryUi forContext(final JsonUiProgram program, final boolean workbench) {
        return new PlayerInventoryUi(program, workbench, new UiRetainedBindings());
    }

    /**
     * Ignores the bound family and only asks whether the program defines the host element for the
     * given one.
     */
    public boolean presents(final boolean workbench) {
        return this.program.defines(host(workbench));
    }

    private static String host(final boolean workbench) {
        return workbench ? "crafting.crafting_screen" : "crafting.inventory_screen";
    }

    public JsonObject resolve(final MenuView menu) {
        return this.resolve(menu, null);
    }

    public JsonObject resolve(final MenuView menu, final Map<String, UiBindings.Window> windows) {
        return this.resolve(menu, windows, BundleTooltipUi.View.inactive());
    }

    public JsonObject resolve(final MenuView menu, final Map<String, UiBindings.Window> windows, final BundleTooltipUi.View tooltip) {
        // The check runs only for bound instances, so an unbound instance resolves menus of either
        // family.
        if (this.workbench != null && this.workbench != menu.state.workbench) {
            throw new IllegalArgumentException("Player inventory program belongs to another family");
        }
        // The Controller is set up with the retained bindings and the bundle tooltip, whose
        // empty-bundle text is translated through the program.
        final JsonUiProgram.Resolution resolved = this.program.resolve(host(menu.state.workbench), new Controller(menu, windows).retain(this.retained).bundle(tooltip, this.program.translate("item.bundle.empty.description")));
        // Only a complete resolution is accepted. Because no templates were missing,
        // missing_templates is always written as an empty array.
        if (resolved.root() != null && resolved.missingTemplates().isEmpty()) {
            final JsonObject scene = new JsonObject();
            scene.addProperty("format", 1);
            scene.addProperty("menu_id", menu.menuId);
            scene.add("root", resolved.root());
            scene.add("missing_templates", new JsonArray());
            return scene;
        }
        throw new IllegalArgumentException("Incomplete authored player inventory scene");
    }

    public JsonObject help(final boolean creative, final int selected) {
        return HelpUi.resolve(this.program, creative, selected);
    }

    public record State(boolean workbench, boolean creative, int inventoryLayout, int craftingLayout, int leftTab, int rightTab, boolean filtering, String query, String tabLabel, String craftingLabel, List<Integer> categoryCounts, List<Cell> cells, String selectedCollection, int selectedIndex) {
        public State {
            // Both layouts must be 0..4, leftTab 0..6 and rightTab 0..2, and selectedIndex at
            // least -1. There must be exactly four category counts, none of them negative.
            if (inventoryLayout < 0 || inventoryLayout > 4 || craftingLayout < 0 || craftingLayout > 4 || leftTab < 0 || leftTab > 6 || rightTab < 0 || rightTab > 2 || selectedIndex < -1 || categoryCounts.size() != 4 || categoryCounts.stream().anyMatch(value -> value < 0)) {
                throw new IllegalArgumentException("Invalid player inventory state");
            }
            Objects.requireNonNull(query);
            Objects.requireNonNull(tabLabel);
            Objects.requireNonNull(craftingLabel);
            Objects.requireNonNull(selectedCollection);
            // List.copyOf rejects null lists and null elements and gives immutable copies, so
            // later changes by the caller do not reach the record.
            categoryCounts = List.copyOf(categoryCounts);
            cells = List.copyOf(cells);
            // Cell ids must be unique, because each id becomes the recipe_id of one recipe_book
            // row.
            final Set<Integer> ids = new HashSet<>();
            for (final Cell cell : cells) {
                if (!ids.add(cell.id)) {
                    throw new IllegalArgumentException("Duplicate player recipe identity");
                }
            }
        }

        public int effectiveLayout() {
            final int layout = this.workbench ? this.craftingLayout : this.inventoryLayout;
            // Unset layouts fall back to the mode's default; the crafting table has no creative layout
            final int selected = layout >= 1 && layout <= 3 ? layout : this.creative ? 3 : 2;
            // The result is always 1, 2 or 3. For example, with workbench true, creative true and
            // craftingLayout 0, the fallback picks 3, and this line turns it into 2. With
            // workbench false, inventoryLayout 4 and survival, the result is 2.
            return this.workbench && selected == 3 ? 2 : selected;
        }
    }

    public record Cell(int id, int sourceId, int groupIndex, int modifier, int availability, int quantity, boolean disabled, boolean needsTable, String groupName, Map<String, JsonElement> presentation) {
        public Cell {
            // id must be non-negative, groupIndex at least -1, modifier 0..2 and availability
            // 0..3.
            if (id < 0 || groupIndex < -1 || modifier < 0 || modifier > 2 || availability < 0 || availability > 3) {
                throw new IllegalArgumentException("Invalid player recipe cell");
            }
            Objects.requireNonNull(groupName);
            presentation = ContainerUi.copy(presentation);
        }
    }

    public record MenuView(int menuId, State state, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor) {
        public MenuView {
            // There must be exactly 46 slots, with distinct javaSlot values in 0..45. Together
            // these mean every slot index from 0 to 45 appears exactly once.
            if (menuId < 0 || menuId > 255 || state == null || slots.size() != 46) {
                throw new IllegalArgumentException("Invalid player inventory menu");
            }
            slots = List.copyOf(slots);
            cursor = ContainerUi.copy(cursor);
            final Set<Integer> ids = new HashSet<>();
            for (final ContainerUi.Slot slot : slots) {
                if (slot.javaSlot() < 0 || slot.javaSlot() >= 46 || !ids.add(slot.javaSlot())) {
                    throw new IllegalArgumentException("Invalid player inventory slot");
                }
            }
        }
    }

    /**
     * Turns one MenuView into the globals and collections that the program's expressions read. It
     * also adds recipe-specific variables and copies button mappings into the actions of the
     * crafting output and recipe nodes.
     */
    private static final class Controller extends ContainerUi.Controller {
        private static final Set<String> RECIPE_ACTIONS = Set.of("button.recipe_select", "button.recipe_secondary", "button.recipe_tertiary");
        private final State state;
        private final Map<String, UiBindings.Window> windows;

        private Controller(final MenuView menu, final Map<String, UiBindings.Window> windows) {
            // The first argument depends on the family, and the title is empty.
            super(menu.state.workbench ? 10 : 9, menu.slots, menu.cursor, new ContainerUi.Title("", false), true);
            this.state = menu.state;
            this.windows = windows == null ? null : Map.copyOf(windows);
            // The enum values are published as $ globals so that authored expressions can compare
            // tab and layout indices against them.
            this.globals.put("$construction_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeConstruction.getValue()));
            this.globals.put("$equipment_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeEquipment.getValue()));
            this.globals.put("$items_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeItems.getValue()));
            this.globals.put("$nature_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeNature.getValue()));
            this.globals.put("$search_index", new JsonPrimitive(InventoryLeftTabIndex.RecipeSearch.getValue()));
            this.globals.put("$survival_layout_index", new JsonPrimitive(InventoryLayout.InventoryOnly.getValue()));
            this.globals.put("$recipe_book_layout_index", new JsonPrimitive(InventoryLayout.Default.getValue()));
            this.globals.put("$creative_layout_index", new JsonPrimitive(InventoryLayout.RecipeBookOnly.getValue()));
            // The map is indexed by Java slot. MenuView guarantees that every index from 0 to 45
            // is present, so the lookups below always find a slot.
            final Map<Integer, ContainerUi.Slot> slots = new HashMap<>();
            menu.slots.forEach(slot -> slots.put(slot.javaSlot(), slot));
            // The crafting grid starts at Java slot 1 and takes 9 slots on the crafting table
            // (1..9) or 4 in the inventory (1..4). Slot 0 is the output.
            this.collections.put("crafting_input_items", collection(slots, 1, this.state.workbench ? 9 : 4));
            this.registerSingleton("crafting_output_items", 0, "");
            if (!this.state.workbench) {
                // In the inventory, armor occupies slots 5..8 and the offhand occupies slot 45.
                this.collections.put("armor_items", collection(slots, 5, 4));
                this.registerSingleton("offhand_items", 45, "#empty_offhand_image_visible");
            }
            // Each cell becomes one row, in the order of state.cells. #collection_index is the
            // row's position, which is the same index decorate later uses to look up the cell.
            final List<Map<String, JsonElement>> recipes = new ArrayList<>();
            for (final Cell cell : this.state.cells) {
                final Map<String, JsonElement> values = new HashMap<>(cell.presentation);
                final JsonObject reference = new JsonObject();
                reference.addProperty("recipe_id", cell.id);
                values.put("#item_renderer_data", reference);
                values.put("#recipe_craftable_count", new JsonPrimitive(InventoryStackCount.format(cell.quantity)));
                values.put("#container_item_background", new JsonPrimitive(cell.availability));
                values.put("#container_item_modifier", new JsonPrimitive(cell.modifier));
                values.put("#group_item_group_name", new JsonPrimitive(cell.groupName));
                values.put("#inactive_item", new JsonPrimitive(cell.disabled));
                values.put("#needs_crafting_table", new JsonPrimitive(cell.needsTable));
                values.put("#collection_index", new JsonPrimitive(recipes.size()));
                recipes.add(values);
            }
            // The row count is published both as collection-level values and as a global, so it
            // can be read from inside and outside the collection.
            this.collections.put("recipe_book", new UiBindings.Collection(recipes, Map.of("#collection_total_items", new JsonPrimitive(recipes.size()), "#recipe_book_total_items", new JsonPrimitive(recipes.size()))));
            this.globals.put("#recipe_book_total_items", new JsonPrimitive(recipes.size()));
            this.globals.put("#tab_label_text", new JsonPrimitive(this.state.tabLabel));
            this.globals.put("#crafting_label_text", new JsonPrimitive(this.state.craftingLabel));
            this.globals.put("#text_box_item_name", new JsonPrimitive(this.state.query));
            this.globals.put("#filtering_enabled", new JsonPrimitive(this.state.filtering));
            this.globals.put("#is_creative_mode", new JsonPrimitive(this.state.creative));
            // effectiveLayout returns only 1, 2 or 3, so exactly one of these three flags is true.
            this.globals.put("#is_survival_layout", new JsonPrimitive(this.state.effectiveLayout() == 1));
            this.globals.put("#is_recipe_book_layout", new JsonPrimitive(this.state.effectiveLayout() == 2));
            this.globals.put("#is_creative_layout", new JsonPrimitive(this.state.effectiveLayout() == 3));
            this.globals.put("#is_creative_and_recipe_book_layout", new JsonPrimitive(this.state.creative && this.state.effectiveLayout() == 2));
            this.globals.put("#is_creative_and_creative_layout", new JsonPrimitive(this.state.creative && this.state.effectiveLayout() == 3));
            // The creative layout button is shown only in creative mode away from the crafting
            // table.
            this.globals.put("#is_creative_layout_button_visible", new JsonPrimitive(this.state.creative && !this.state.workbench));
            final List<String> tabs = List.of("construct", "equipment", "items", "nature", "search", "inventory");
            // leftTab 1..6 maps to construct through inventory, so leftTab 5 makes only
            // #is_left_tab_search true. leftTab 0 sets none of them.
            for (int index = 0; index < tabs.size(); ++index) {
                this.globals.put("#is_left_tab_" + tabs.get(index), new JsonPrimitive(this.state.leftTab == index + 1));
            }
            // Each category tab is visible only while its count is positive, in the order
            // construction, equipment, items, nature.
            for (int index = 0; index < 4; ++index) {
                this.globals.put("#" + List.of("construction", "equipment", "items", "nature").get(index) + "_tab_visible", new JsonPrimitive(this.state.categoryCounts.get(index) > 0));
            }
            this.globals.put("#close_button_visible", new JsonPrimitive(true));
        }

        @Override
        public UiBindings.Window window(final String key, final String collection, final UiBindings.Scope parent) {
            // A window is supplied only for recipe_book and only when resolve received a windows
            // map. A key missing from that map gets Window(0, 1).
            return this.windows != null && collection.equals("recipe_book") ? this.windows.getOrDefault(key, new UiBindings.Window(0, 1)) : null;
        }

        @Override
        public String defaultCollection() {
            return "inventory_items";
        }

        @Override
        public Map<String, JsonElement> variables(final UiBindings.Scope scope) {
            // Both selection flags are true only for the scope whose collection and index match
            // selectedCollection and selectedIndex.
            final Map<String, JsonElement> values = new HashMap<>(super.variables(scope));
            if (scope != null) {
                values.put("#is_recipe_selected_slot", new JsonPrimitive(this.state.selectedCollection.equals(scope.collection()) && this.state.selectedIndex == scope.index()));
                values.put("#is_creative_selected_slot", values.get("#is_recipe_selected_slot"));
                // This expects super.variables to provide #inventory_stack_count for armor scopes.
                // The empty armor image shows when the count is 0.
                if (scope.collection().equals("armor_items")) {
                    values.put("#empty_armor_image_visible", new JsonPrimitive(values.get("#inventory_stack_count").getAsInt() == 0));
                }
            }
            return values;
        }

        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> resolved, final UiBindings.Scope scope) {
            super.decorate(node, control, resolved, scope);
            // A node bound to slot 0, the crafting output, gets its non-ignored crafting-output
            // button mappings appended to any inventory_actions it already has.
            if (node.has("inventory_slot") && node.get("inventory_slot").getAsInt() == 0 && node.has("button_mappings")) {
                final JsonArray outputActions = node.has("inventory_actions") ? node.getAsJsonArray("inventory_actions") : new JsonArray();
                for (final JsonElement value : node.getAsJsonArray("button_mappings")) {
                    final JsonObject mapping = value.getAsJsonObject();
                    if (!UiExpression.truth(mapping.get("ignored")) && Set.of("button.crafting_output_primary", "button.crafting_output_secondary", "button.crafting_output_tertiary").contains(JsonUiProgram.string(mapping, "to_button_id"))) {
                        outputActions.add(mapping.deepCopy());
                    }
                }
                if (!outputActions.isEmpty()) {
                    node.add("inventory_actions", outputActions);
                }
            }
            // Everything below applies only to nodes inside the recipe_book collection.
            if (scope == null || !scope.collection().equals("recipe_book")) {
                return;
            }
            // scope.index is the row position. Rows were built in the order of state.cells, so
            // this finds the cell that produced the row.
            node.addProperty("recipe_id", this.state.cells.get(scope.index()).id);
            final JsonArray actions = new JsonArray();
            if (node.has("button_mappings")) {
                for (final JsonElement value : node.getAsJsonArray("button_mappings")) {
                    final JsonObject mapping = value.getAsJsonObject();
                    if (!UiExpression.truth(mapping.get("ignored")) && RECIPE_ACTIONS.contains(JsonUiProgram.string(mapping, "to_button_id"))) {
                        actions.add(mapping.deepCopy());
                    }
                }
            }
            // recipe_actions is added only when at least one non-ignored recipe action mapping was
            // found.
            if (!actions.isEmpty()) {
                node.add("recipe_actions", actions);
            }
        }
    }
}
