/*
 * Turns the state of a furnace, blast furnace or smoker menu into a native screen scene from a
 * JSON UI program, and later reads that scene back to find which recipe buttons it exposes.
 * resolve wraps a MenuView in a Controller that binds globals, the three machine slots and a
 * recipe_book collection, then asks the program to resolve the family's host definition. The
 * result is accepted only as a complete "screen" root, wrapped in a format 1 payload capped at 1
 * MiB. During resolution Controller.decorate stamps recipe_id and recipe_actions onto recipe-book
 * controls, and actionScope walks those controls, checks each against its collection cell and
 * gathers allowed button ids per recipe id. A program bound through forContext holds one
 * UiRetainedBindings that withTitle copies share.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CookingUi {
    private final JsonUiProgram program;
    /**
     * Null for instances made by the public constructor, in which case resolve accepts a menu of
     * any family.
     */
    private final Family family;
    private final ContainerUi.Title title;
    /**
     * Passed to every Controller this instance builds, so bindings retained by one resolution are
     * visible to later ones; withTitle copies hold the same object.
     */
    private final UiRetainedBindings retained;

    /**
     * Unbound form: no family check, no retained bindings, and the title is taken from each menu.
     */
    public CookingUi(final JsonUiProgram program) {
        this(program, null, null, null);
    }

    private CookingUi(final JsonUiProgram program, final Family family, final ContainerUi.Title title, final UiRetainedBindings retained) {
        this.program = Objects.requireNonNull(program);
        this.family = family;
        this.title = title;
        this.retained = retained;
    }

    public static CookingUi forContext(final JsonUiProgram program, final Family family, final ContainerUi.Title title) {
        return new CookingUi(program, Objects.requireNonNull(family), Objects.requireNonNull(title), new UiRetainedBindings());
    }

    public CookingUi withTitle(final ContainerUi.Title title) {
        Objects.requireNonNull(title);
        // Returning this when the title is unchanged keeps the instance and its retained bindings
        // stable for callers comparing by identity.
        return title.equals(this.title) ? this : new CookingUi(this.program, this.family, title, this.retained);
    }

    public boolean presents(final Family family) {
        // True only when the program has a definition under the family's host screen name.
        return this.program.defines(family.host);
    }

    public JsonObject help(final int specialTab) {
        return HelpUi.resolve(this.program, true, specialTab);
    }

    private static boolean isString(final JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    /**
     * The shorter resolve overloads fill in an inactive bundle tooltip, an inactive quantity
     * selection and no selected item.
     */
    public JsonObject resolve(final MenuView menu) {
        return this.resolve(menu, BundleTooltipUi.View.inactive());
    }

    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View tooltip) {
        return this.resolve(menu, tooltip, QuantitySelection.inactive());
    }

    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View tooltip, final QuantitySelection quantity) {
        return this.resolve(menu, tooltip, quantity, null);
    }

    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View tooltip, final QuantitySelection quantity, final ContainerUi.SelectedItem selectedItem) {
        if (this.family != null && menu.family != this.family) {
            throw new IllegalArgumentException("Cooking program belongs to another family");
        }
        // A title bound to this instance overrides the menu's own title; the controller is then
        // given the retained bindings, the bundle tooltip with the translated empty-bundle text,
        // and the selected item before the program resolves the host definition.
        final JsonUiProgram.Resolution resolution = this.program.resolve(menu.family.host, new Controller(menu, this.title == null ? menu.title : this.title, quantity).retain(this.retained).bundle(tooltip, this.program.translate("item.bundle.empty.description")).selectedItem(selectedItem));
        // The scene is accepted only if the root is of type "screen", the host definition was
        // actually used and no template is missing; anything else throws rather than returning a
        // partial scene.
        if (resolution.root() != null
            && "screen".equals(UiExpression.text(resolution.root().get("type")))
            && resolution.requiredDefinitions().contains(menu.family.host)
            && resolution.missingTemplates().isEmpty()) {
            final JsonObject result = new JsonObject();
            result.addProperty("format", 1);
            result.addProperty("menu_id", menu.menuId);
            result.add("root", resolution.root());
            // Always an empty array here, which is the form actionScope demands before it reads a
            // scene.
            result.add("missing_templates", new JsonArray());
            return requirePayloadLimit(result);
        }
        throw new IllegalArgumentException("Incomplete native cooking program");
    }

    private static JsonObject requirePayloadLimit(final JsonObject result) {
        // Measured on the serialized UTF-8 bytes, so multibyte text counts more than its character
        // length; the limit is 1,048,576 bytes.
        if (result.toString().getBytes(StandardCharsets.UTF_8).length > 1024 * 1024) {
            throw new IllegalArgumentException("Cooking UI exceeds the payload limit");
        }
        return result;
    }

    /**
     * Expects the object produced by resolve and the same Book the menu was built from; a scene
     * with a non-object root or a missing or non-empty missing_templates list is rejected.
     */
    public static RecipeActionScope actionScope(final JsonObject resolved, final Book book) {
        if (resolved == null
            || !resolved.has("root")
            || !resolved.get("root").isJsonObject()
            || !resolved.has("missing_templates")
            || !resolved.get("missing_templates").isJsonArray()
            || !resolved.getAsJsonArray("missing_templates").isEmpty()) {
            throw new IllegalArgumentException("Incomplete native cooking scene");
        }
        // Built with the same visibility filter over book.recipes() as the Controller's
        // recipe_book collection, so position i should hold the recipe that received
        // #collection_index i.
        final List<Integer> recipeIds = new ArrayList<>();
        for (final Recipe recipe : book.recipes()) {
            if (book.visibleRecipes.contains(recipe.id)) {
                recipeIds.add(recipe.id);
            }
        }
        final Map<Integer, Set<String>> actions = new HashMap<>();
        // Identity-based because JsonObject equality is structural: two equal sibling subtrees
        // would otherwise count as one marked node.
        final Set<JsonObject> recipePaths = Collections.newSetFromMap(new IdentityHashMap<>());
        // First pass marks every node that has recipe_actions or leads to one; the second pass
        // only descends through marked nodes.
        recipePaths(resolved.getAsJsonObject("root"), recipePaths);
        collectActions(resolved.getAsJsonObject("root"), true, true, recipeIds, actions, recipePaths);
        return new RecipeActionScope(actions);
    }

    /**
     * Post-order walk returning whether this node or any descendant carries recipe_actions; every
     * child must be a JSON object or getAsJsonObject throws.
     */
    private static boolean recipePaths(final JsonObject node, final Set<JsonObject> paths) {
        // The non-short-circuit |= makes the loop visit every child, so all branches containing
        // recipe controls are marked, not just the first.
        boolean found = node.has("recipe_actions");
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                found |= recipePaths(child.getAsJsonObject(), paths);
            }
        }
        if (found) {
            paths.add(node);
        }
        return found;
    }

    private static void collectActions(final JsonObject node, final boolean parentVisible, final boolean parentEnabled, final List<Integer> recipeIds, final Map<Integer, Set<String>> actions, final Set<JsonObject> recipePaths) {
        // Unmarked subtrees are pruned, so their visible and enabled flags are never validated.
        if (!recipePaths.contains(node)) {
            return;
        }
        // Visibility and enablement are inherited: a hidden or disabled ancestor removes every
        // recipe control below it from the scope without error.
        final boolean visible = parentVisible && stateFlag(node, "visible", true);
        if (!visible) {
            return;
        }
        final boolean enabled = parentEnabled && stateFlag(node, "enabled", true);
        if (!enabled) {
            return;
        }
        if (node.has("recipe_actions")) {
            // A recipe control must belong to the recipe_book collection, carry a recipe_id, have
            // no inventory binding and hold its actions as an array.
            if (!"recipe_book".equals(JsonUiProgram.string(node, "collection"))
                || !node.has("recipe_id")
                || node.has("inventory_slot")
                || node.has("inventory_actions")
                || !node.get("recipe_actions").isJsonArray()) {
                throw new IllegalArgumentException("Unbound native cooking recipe control");
            }
            final int recipeId = recipeInteger(node.get("recipe_id"));
            final int collectionIndex = recipeInteger(node.get("collection_index"));
            // The control must sit on the cell it claims. With visible recipe ids [7, 12],
            // recipe_id 12 at collection_index 1 passes, while collection_index 0 or 2 throws.
            if (collectionIndex < 0 || collectionIndex >= recipeIds.size() || recipeIds.get(collectionIndex) != recipeId) {
                throw new IllegalArgumentException("Native cooking control does not match its collection cell");
            }
            for (final JsonElement element : node.getAsJsonArray("recipe_actions")) {
                final JsonObject mapping = element.getAsJsonObject();
                // Mappings flagged ignored contribute nothing; a non-boolean ignored value throws
                // through stateFlag.
                if (stateFlag(mapping, "ignored", false)) {
                    continue;
                }
                final String action = JsonUiProgram.string(mapping, "to_button_id");
                // Only the three recipe button ids with a "pressed" mapping type are allowed; any
                // other mapping fails the whole scope.
                if (!Controller.RECIPE_ACTIONS.contains(action) || !"pressed".equals(JsonUiProgram.string(mapping, "mapping_type"))) {
                    throw new IllegalArgumentException("Unsupported native cooking recipe action");
                }
                // Collected into a set, so the same action reached through several controls for
                // one recipe is recorded once.
                actions.computeIfAbsent(recipeId, ignored -> new HashSet<>()).add(action);
            }
        }
        if (node.has("children")) {
            for (final JsonElement child : node.getAsJsonArray("children")) {
                collectActions(child.getAsJsonObject(), visible, enabled, recipeIds, actions, recipePaths);
            }
        }
    }

    /**
     * Accepts only JSON numbers whose text has no decimal point or exponent, so 3.0 and 1e2 are
     * rejected even though they denote integers.
     */
    private static int recipeInteger(final JsonElement value) {
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Invalid native cooking control integer");
        }
        final String encoded = value.getAsString();
        if (encoded.indexOf('.') >= 0 || encoded.indexOf('e') >= 0 || encoded.indexOf('E') >= 0) {
            throw new IllegalArgumentException("Invalid native cooking control integer");
        }
        try {
            // Values outside int range, such as 2147483648, fail intValueExact and are reported as
            // out of range.
            return value.getAsBigDecimal().intValueExact();
        } catch (final ArithmeticException e) {
            throw new IllegalArgumentException("Native cooking control integer is out of range", e);
        }
    }

    /**
     * A missing flag yields the fallback; a present flag must be a JSON boolean, otherwise the
     * control state is treated as unknown and rejected.
     */
    private static boolean stateFlag(final JsonObject node, final String name, final boolean fallback) {
        if (!node.has(name)) {
            return fallback;
        }
        final JsonElement value = node.get(name);
        if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
            throw new IllegalArgumentException("Unknown native cooking control state");
        }
        return value.getAsBoolean();
    }

    /**
     * host names the program definition resolved for the menu; cookingDuration is the divisor for
     * the arrow ratio and the default divisor for the flame ratio.
     */
    public enum Family {
        FURNACE("furnace.furnace_screen", 200),
        BLAST_FURNACE("blast_furnace.blast_furnace_screen", 100),
        SMOKER("smoker.smoker_screen", 100);

        private final String host;
        private final int cookingDuration;

        Family(final String host, final int cookingDuration) {
            this.host = host;
            this.cookingDuration = cookingDuration;
        }
    }

    public record MenuView(int menuId, Family family, ContainerUi.Title title, List<ContainerUi.Slot> slots, Map<String, JsonElement> cursor, Progress progress, Book book) {
        public MenuView {
            // menuId must fit in 0..255 and all nested state must be present.
            if (menuId < 0 || menuId > 255 || family == null || title == null || progress == null || book == null) {
                throw new IllegalArgumentException("Invalid native cooking menu");
            }
            slots = List.copyOf(slots);
            cursor = ContainerUi.copy(cursor);
            final Set<Integer> indices = new HashSet<>();
            for (final ContainerUi.Slot slot : slots) {
                // Requires 39 distinct slot numbers, each below 39; a repeated number or one at 39
                // or above is rejected.
                if (slot.javaSlot() >= 39 || !indices.add(slot.javaSlot())) {
                    throw new IllegalArgumentException("Invalid native cooking slot identity");
                }
            }
            if (indices.size() != 39) {
                throw new IllegalArgumentException("Incomplete native cooking inventory");
            }
        }
    }

    public record QuantitySelection(int total, int current) {
        public QuantitySelection {
            // Inactive means (0, 0); when active, current runs from 1 to total and total stays
            // within 255, so (5, 0) or (3, 4) are rejected.
            if (total < 0 || total > 255 || current < 0 || current > total || total > 0 && current == 0) {
                throw new IllegalArgumentException("Invalid native quantity selection");
            }
        }

        public static QuantitySelection inactive() {
            return new QuantitySelection(0, 0);
        }
    }

    public record RecipeActionScope(Map<Integer, Set<String>> actions) {
        public RecipeActionScope {
            final Map<Integer, Set<String>> immutable = new HashMap<>();
            // Each value set and the map itself are copied into unmodifiable collections, so later
            // changes to the collecting map do not reach the scope.
            actions.forEach((id, values) -> immutable.put(id, Set.copyOf(values)));
            actions = Map.copyOf(immutable);
        }
    }

    public record Progress(int cooking, int burning, int burnDuration, int storedExperience) {
        /**
         * Property indices 0 to 3 feed cooking, burning, burnDuration and storedExperience;
         * missing properties count as 0.
         */
        public static Progress fromProperties(final Map<Integer, Integer> values) {
            return new Progress(
                values.getOrDefault(0, 0),
                values.getOrDefault(1, 0),
                values.getOrDefault(2, 0),
                values.getOrDefault(3, 0)
            );
        }

        public float arrowRatio(final Family family) {
            // Integer division gives 22 steps. For a furnace with cooking 100: 100 * 22 / 200 =
            // 11, 22 - 11 = 11, ratio 0.5; cooking 0 gives 1.0.
            final int safe = 22 - (this.cooking * 22 / family.cookingDuration);
            return safe / 22f;
        }

        public float flameRatio(final Family family) {
            // A zero burnDuration falls back to the family duration, so the divisor is never zero.
            final int source = this.burnDuration == 0 ? family.cookingDuration : this.burnDuration;
            final int scaled = this.burning * 13;
            // The only int quotient that cannot be represented is Integer.MIN_VALUE / -1, and that
            // case is rejected.
            if (scaled == Integer.MIN_VALUE && source == -1) {
                throw new ArithmeticException("Native cooking progress division overflows");
            }
            // Example: burning 800, burnDuration 1600 gives 10400 / 1600 = 6, (13 - 6) / 13 ≈
            // 0.538; Math.min keeps a large burning value from producing a negative ratio.
            return (13 - Math.min(13, scaled / source)) / 13f;
        }
    }

    public record Book(int layout, boolean forcedRecipeBookLayout, int tab, boolean filtering, int foodCount, int itemCount, int blockCount, String tabLabel, String searchText, Selection selection, List<Recipe> catalog, Set<Integer> visibleRecipes) {
        public Book {
            if (foodCount < 0 || itemCount < 0 || blockCount < 0 || tabLabel == null || searchText == null || selection == null) {
                throw new IllegalArgumentException("Invalid native cooking book state");
            }
            // The catalog is stored in the order CookingRecipeOrder.registryOrder returns for
            // uniqueId keys, before identities are checked.
            catalog = CookingRecipeOrder.registryOrder(catalog, Recipe::uniqueId);
            visibleRecipes = Set.copyOf(visibleRecipes);
            final Set<Integer> identities = new HashSet<>();
            for (final Recipe recipe : catalog) {
                if (!identities.add(recipe.id)) {
                    throw new IllegalArgumentException("Duplicate native cooking recipe identity");
                }
            }
            // Every visible id must name a recipe in the catalog.
            if (!identities.containsAll(visibleRecipes)) {
                throw new IllegalArgumentException("Unknown visible native cooking recipe");
            }
        }

        public int effectiveLayout() {
            // Layout 1 or 2 is kept only when the recipe-book layout is not forced; 0, values of 3
            // or more, or a forced layout all give 2.
            return !this.forcedRecipeBookLayout && this.layout != 0 && this.layout < 3 ? this.layout : 2;
        }

        public List<Recipe> recipes() {
            // Sorted into book order by unlocked state, output name and priority, then passed
            // through visibleOrder using each recipe's evaluation and the filtering flag.
            final List<Recipe> ordered = CookingRecipeOrder.bookOrder(this.catalog, Recipe::uniqueId, Recipe::unlocked, Recipe::outputName, Recipe::priority);
            return CookingRecipeOrder.visibleOrder(ordered, Recipe::evaluation, this.filtering);
        }
    }

    public record Recipe(int id, String uniqueId, int priority, boolean unlocked, String outputName, int evaluation, Map<String, JsonElement> presentation) {
        public Recipe {
            // evaluation must be 0..3 and the output name non-empty.
            if (id < 0 || uniqueId == null || outputName == null || outputName.isEmpty() || evaluation < 0 || evaluation > 3) {
                throw new IllegalArgumentException("Invalid native cooking recipe identity");
            }
            presentation = ContainerUi.copy(presentation);
        }
    }

    public record Selection(String collection, int index) {
        public Selection {
            Objects.requireNonNull(collection);
        }
    }

    private static final class Controller extends ContainerUi.Controller {
        private static final Set<String> RECIPE_ACTIONS = Set.of("button.recipe_select", "button.recipe_secondary", "button.recipe_tertiary");
        private final Selection selection;

        private Controller(final MenuView menu, final ContainerUi.Title title, final QuantitySelection quantity) {
            super(3, menu.slots, menu.cursor, title, true);
            this.selection = menu.book.selection;
            // Tab indices 1 to 5 match the tab numbers tested by the #is_left_tab_ loop below.
            this.globals.put("$food_index", new JsonPrimitive(1));
            this.globals.put("$items_index", new JsonPrimitive(2));
            this.globals.put("$blocks_index", new JsonPrimitive(3));
            this.globals.put("$search_index", new JsonPrimitive(4));
            this.globals.put("$inventory_index", new JsonPrimitive(5));
            this.globals.put("$survival_layout_index", new JsonPrimitive(1));
            this.globals.put("$recipe_book_layout_index", new JsonPrimitive(2));
            // Machine slots 0, 1 and 2 are bound as ingredient, fuel and output singletons, and
            // any container_items collection is dropped so those slots are reached only through
            // the singletons.
            this.registerSingleton("furnace_ingredient_items", 0, "");
            this.registerSingleton("furnace_fuel_items", 1, "");
            this.registerSingleton("furnace_output_items", 2, "");
            this.collections.remove("container_items");

            final List<Map<String, JsonElement>> recipes = new ArrayList<>();
            for (final Recipe recipe : menu.book.recipes()) {
                // Same filter as actionScope, so #collection_index counts only visible recipes.
                if (!menu.book.visibleRecipes.contains(recipe.id)) {
                    continue;
                }
                final Map<String, JsonElement> values = new HashMap<>(recipe.presentation);
                final JsonObject entity = new JsonObject();
                entity.addProperty("recipe_id", recipe.id);
                // The recipe id placed here is what decorate later copies onto each recipe-book
                // control.
                values.put("#item_renderer_data", entity);
                values.put("#collection_index", new JsonPrimitive(recipes.size()));
                recipes.add(values);
            }
            this.collections.put("recipe_book", new UiBindings.Collection(recipes, Map.of("#collection_total_items", new JsonPrimitive(recipes.size()))));
            this.globals.put("#recipe_book_total_items", new JsonPrimitive(recipes.size()));
            this.globals.put("#tab_label_text", new JsonPrimitive(menu.book.tabLabel));
            this.globals.put("#text_box_item_name", new JsonPrimitive(menu.book.searchText));
            // The clear button is shown only while search text exists.
            this.globals.put("#show_clear_text_button", new JsonPrimitive(!menu.book.searchText.isEmpty()));
            this.globals.put("#text_box_enabled", new JsonPrimitive(true));
            this.globals.put("#filtering_enabled", new JsonPrimitive(menu.book.filtering));
            // A forced recipe-book layout makes the recipe-book flag true and the survival flag
            // false regardless of effectiveLayout.
            this.globals.put("#is_survival_layout", new JsonPrimitive(menu.book.effectiveLayout() == 1 && !menu.book.forcedRecipeBookLayout));
            this.globals.put("#is_recipe_book_layout", new JsonPrimitive(menu.book.effectiveLayout() == 2 || menu.book.forcedRecipeBookLayout));
            final List<String> specialTabs = List.of("food", "items", "blocks", "search", "inventory");
            for (int index = 0; index < specialTabs.size(); index++) {
                // Tab 1 is food through tab 5 inventory; a tab outside 1..5 leaves every flag
                // false.
                this.globals.put("#is_left_tab_" + specialTabs.get(index), new JsonPrimitive(menu.book.tab == index + 1));
            }

            final boolean furnace = menu.family == Family.FURNACE;
            final boolean hasFood = menu.book.foodCount > 0;
            final boolean hasItems = menu.book.itemCount > 0;
            final boolean hasBlocks = menu.book.blockCount > 0;
            // Category tabs appear only for the FURNACE family, and the leftmost flags pick which
            // present tab takes the first position.
            this.globals.put("#food_tab_visible", new JsonPrimitive(furnace && hasFood));
            this.globals.put("#items_tab_is_leftmost", new JsonPrimitive(furnace && hasItems && !hasFood));
            this.globals.put("#items_tab_visible_not_leftmost", new JsonPrimitive(furnace && hasItems && hasFood));
            this.globals.put("#blocks_tab_is_leftmost", new JsonPrimitive(furnace && hasBlocks && !hasFood && !hasItems));
            this.globals.put("#blocks_tab_visible_not_leftmost", new JsonPrimitive(furnace && hasBlocks && (hasFood || hasItems)));
            final boolean vertical = menu.book.forcedRecipeBookLayout;
            // Each missing earlier tab shifts a later tab back by one spacing: 29 on the vertical
            // axis when the layout is forced, 25 horizontally otherwise.
            final int spacing = vertical ? 29 : 25;
            this.globals.put("#food_tab_offset", offset(0, vertical));
            this.globals.put("#items_tab_offset", offset(hasFood ? 0 : -spacing, vertical));
            // Without food but with items: (-2 + 1) * 25 = -25, giving [-25, 0]; with both it is
            // 0; with neither it is -50, or [0, -58] when vertical.
            this.globals.put("#blocks_tab_offset", offset(((hasFood ? -1 : -2) + (hasItems ? 1 : 0)) * spacing, vertical));

            this.globals.put("#progress_bar_visible", new JsonPrimitive(quantity.total > 0));
            this.globals.put("#progress_bar_total_amount", new JsonPrimitive(quantity.total));
            this.globals.put("#progress_bar_current_amount", new JsonPrimitive(quantity.current));
            this.globals.put("#furnace_arrow_ratio", new JsonPrimitive(menu.progress.arrowRatio(menu.family)));
            this.globals.put("#furnace_flame_ratio", new JsonPrimitive(menu.progress.flameRatio(menu.family)));
        }

        /**
         * Returns an [x, y] pair with the distance on y when vertical and on x otherwise.
         */
        private static JsonArray offset(final int distance, final boolean vertical) {
            final JsonArray value = new JsonArray();
            value.add(vertical ? 0 : distance);
            value.add(vertical ? distance : 0);
            return value;
        }

        @Override
        public String defaultCollection() {
            return "inventory_items";
        }

        @Override
        public Map<String, JsonElement> variables(final UiBindings.Scope scope) {
            // Unscoped lookups get no per-item variables at all.
            if (scope == null) {
                return Map.of();
            }
            final Map<String, JsonElement> result = new HashMap<>(super.variables(scope));
            if ("hotbar_items".equals(scope.collection()) || "inventory_items".equals(scope.collection())) {
                // Player inventory and hotbar items get background 0.
                result.put("#container_item_background", new JsonPrimitive(0));
            }
            // Marks the cell whose collection name and index both equal the book's selection.
            result.put("#is_recipe_selected_slot", new JsonPrimitive(this.selection.collection.equals(scope.collection()) && this.selection.index == scope.index()));
            return result;
        }

        @Override
        public void decorate(final JsonObject control, final JsonObject value, final Map<String, JsonElement> variables, final UiBindings.Scope scope) {
            super.decorate(control, value, variables, scope);
            // Only recipe-book cells are stamped; controls bound to the inventory selection or the
            // cursor are left as the base class decorated them.
            if (scope == null || !"recipe_book".equals(scope.collection()) || control.has("inventory_selected_slot") || new JsonPrimitive(true).equals(control.get("inventory_cursor"))) {
                return;
            }
            // actionScope requires this recipe_id and checks it against the cell's
            // collection_index.
            control.addProperty("recipe_id", this.variables(scope).get("#item_renderer_data").getAsJsonObject().get("recipe_id").getAsInt());
            if (!control.has("button_mappings")) {
                return;
            }
            final JsonArray actions = new JsonArray();
            for (final JsonElement element : control.getAsJsonArray("button_mappings")) {
                final JsonObject mapping = element.getAsJsonObject();
                // Keeps non-ignored mappings to the three recipe buttons, copying them deeply so
                // recipe_actions shares no objects with button_mappings; actionScope still
                // re-checks ignored and mapping_type.
                if (!UiExpression.truth(mapping.get("ignored")) && RECIPE_ACTIONS.contains(JsonUiProgram.string(mapping, "to_button_id"))) {
                    actions.add(mapping.deepCopy());
                }
            }
            // Controls with no recipe mapping get no recipe_actions, so actionScope's first pass
            // does not mark them.
            if (!actions.isEmpty()) {
                control.add("recipe_actions", actions);
            }
        }

    }
}
