/*
 * Turns a snapshot of a Java container menu into a JSON scene built by a JSON UI program, and
 * later walks that scene to find which container slots carry native count-one actions. A MenuView
 * is checked when it is built (kind, slot count, data shape, and slot numbers that run without
 * gaps). resolveScene then builds a Controller that exposes the container, inventory and hotbar
 * slots as named collections plus global bindings, and hands it to the program with the kind's
 * host control as root. The result is wrapped with the menu id and the missing templates. While
 * the program resolves, it calls Controller.decorate, which stamps nodes with inventory_slot,
 * count sources and filtered inventory_actions; actionScope reads those stamps back. The public
 * resolve overloads return null instead of throwing on argument or state failures.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ContainerUi {

    /**
     * Raw title text plus whether it should be localized; null or anything over 8192 characters is
     * rejected, while an empty title is accepted.
     */
    public record Title(String raw, boolean localize) {

        public Title {
            if (raw == null || raw.length() > 8192) {
                throw new IllegalArgumentException("Invalid container title");
            }
        }

    }

    /**
     * Container families, each with a wire id matched by fromWireId, a fixed container slot count,
     * and the program control used as the scene root. LOGICAL_CHEST stores -1 and instead accepts
     * any count within the logical bounds.
     */
    public enum Kind {
        CHEST_3_ROWS(0, 27, "chest.small_chest_screen"),
        CHEST_6_ROWS(1, 54, "chest.large_chest_screen"),
        ENDER_CHEST(2, 27, "chest.ender_chest_screen"),
        SHULKER_BOX(3, 27, "chest.shulker_box_screen"),
        BARREL(4, 27, "chest.barrel_screen"),
        HOPPER(5, 5, "redstone.hopper_screen"),
        DISPENSER(6, 9, "redstone.dispenser_screen"),
        DROPPER(7, 9, "redstone.dropper_screen"),
        BREWING_STAND(8, 5, "brewing_stand.brewing_stand_screen"),
        LOGICAL_CHEST(9, -1, "chest.small_chest_screen");

        public static final int MIN_LOGICAL_SLOTS = 1;
        /**
         * 4 * 256 = 1024 is the largest slot count a LOGICAL_CHEST accepts.
         */
        public static final int MAX_LOGICAL_SLOTS = 4 * 256;

        private final int wireId;
        private final int containerSlots;
        /**
         * Name of the program definition that presents checks and that resolveScene uses as the
         * root control.
         */
        private final String host;

        Kind(final int wireId, final int containerSlots, final String host) {
            this.wireId = wireId;
            this.containerSlots = containerSlots;
            this.host = host;
        }

        public int wireId() {
            return wireId;
        }

        public int containerSlots() {
            return containerSlots;
        }

        public boolean logical() {
            return this == LOGICAL_CHEST;
        }

        /**
         * Validates first, then for the logical kind rounds up to whole rows of 9, capped at six
         * rows: 10 gives ceilDiv 2 and so 18, while 100 gives 12 rows, 108, capped to 54. A fixed
         * kind returns its input, which validation has already forced to equal containerSlots.
         */
        public int javaContainerSlots(final int logicalSlots) {
            validateContainerSlots(logicalSlots);
            return this.logical() ? Math.min(54, Math.ceilDiv(logicalSlots, 9) * 9) : logicalSlots;
        }

        /**
         * The logical kind takes any count from 1 to 1024. Every other kind needs exactly its
         * fixed count, so the six-argument MenuView constructor fails for LOGICAL_CHEST because it
         * passes -1; logical menus must give an explicit count.
         */
        public void validateContainerSlots(final int logicalSlots) {
            if (this.logical()) {
                if (logicalSlots < MIN_LOGICAL_SLOTS || logicalSlots > MAX_LOGICAL_SLOTS) {
                    throw new IllegalArgumentException("Invalid native container size");
                }
            } else if (logicalSlots != this.containerSlots) {
                throw new IllegalArgumentException("Invalid native container size");
            }
        }

        /**
         * True only for the two chest-row kinds; ENDER_CHEST, SHULKER_BOX and BARREL, though
         * hosted on chest screens, are not counted.
         */
        public boolean legacy() {
            return this == CHEST_3_ROWS || this == CHEST_6_ROWS;
        }

        /**
         * Returns 4 for the brewing stand, 1 for the two legacy chests and 3 for every other kind.
         */
        public int minimumFormat() {
            return this == BREWING_STAND ? 4 : this.legacy() ? 1 : 3;
        }

        /**
         * Only the brewing stand carries menu data, three values starting at zero; every other
         * kind expects an empty list.
         */
        public List<Integer> initialData() {
            return this == BREWING_STAND ? List.of(0, 0, 0) : List.of();
        }

        /**
         * Checks only that the size matches initialData; the values themselves are not
         * range-checked.
         */
        public void validateData(final List<Integer> values) {
            if (values == null || values.size() != this.initialData().size()) {
                throw new IllegalArgumentException("Invalid native container data shape");
            }
        }

        /**
         * Linear scan over all kinds; an unknown id throws rather than returning null.
         */
        public static Kind fromWireId(final int wireId) {
            for (final Kind kind : values()) {
                if (kind.wireId == wireId) {
                    return kind;
                }
            }
            throw new IllegalArgumentException("Unsupported native container family");
        }

    }

    /**
     * One Java menu slot with its binding values; the slot number must fit 0 to 32767, and
     * presentation is deep-copied into an immutable map so later edits to the caller's JSON do not
     * reach the view.
     */
    public record Slot(int javaSlot, Map<String, JsonElement> presentation) {

        public Slot {
            if (javaSlot < 0 || javaSlot > 32767) {
                throw new IllegalArgumentException("Invalid Java menu slot");
            }
            presentation = copy(presentation);
        }

    }

    /**
     * Snapshot of one open menu. slots must hold exactly containerSlots + 36 distinct slot numbers
     * running 0 to n-1, so a hopper (5 slots) needs slots 0 through 40.
     */
    public record MenuView(int menuId, Kind kind, String title, List<Slot> slots, Map<String, JsonElement> cursor, List<Integer> data, int containerSlots) {

        /**
         * Uses the kind's fixed slot count; a null kind passes 0 so the canonical constructor
         * reports the null kind as an identity error.
         */
        public MenuView(final int menuId, final Kind kind, final String title, final List<Slot> slots, final Map<String, JsonElement> cursor, final List<Integer> data) {
            this(menuId, kind, title, slots, cursor, data, kind == null ? 0 : kind.containerSlots);
        }

        public MenuView {
            if (menuId < 0 || kind == null || title == null || title.length() > 8192) {
                throw new IllegalArgumentException("Invalid Java menu identity");
            }
            // Size and data shape are checked against the kind before any copying; the copies
            // below are immutable.
            kind.validateContainerSlots(containerSlots);
            slots = List.copyOf(slots);
            cursor = copy(cursor);
            data = List.copyOf(data);
            kind.validateData(data);
            // The set doubles as a duplicate detector: add returns false for a slot number already
            // seen.
            final Set<Integer> javaSlots = new HashSet<>();
            for (final Slot slot : slots) {
                if (!javaSlots.add(slot.javaSlot)) {
                    throw new IllegalArgumentException("Duplicate Java menu slot");
                }
            }
            // Container slots followed by 27 inventory and 9 hotbar slots
            if (javaSlots.size() != containerSlots + 36) {
                throw new IllegalArgumentException("Incomplete Java container menu");
            }
            // Because the set size already equals the expected count, finding every index below it
            // proves the numbering is exactly 0 to n-1, which Controller.collection relies on when
            // it looks slots up by number.
            for (int i = 0; i < javaSlots.size(); i++) {
                if (!javaSlots.contains(i)) {
                    throw new IllegalArgumentException("Missing Java container slot " + i);
                }
            }
        }

    }

    /**
     * A stack picked from a source slot, with a count of 1 to 255; Controller.selectedItem also
     * checks the count against the source slot's own stack count.
     */
    public record SelectedItem(int sourceSlot, int count, Map<String, JsonElement> presentation) {

        public SelectedItem {
            if (sourceSlot < 0 || sourceSlot > 32767 || count < 1 || count > 255) {
                throw new IllegalArgumentException("Invalid selected inventory item");
            }
            presentation = copy(presentation);
        }

    }

    /**
     * subset is true only when a visible manual scope held at least one count-one action. slots
     * lists those action slots, and referencedSlots lists every manual container_items slot, even
     * hidden ones.
     */
    public record ActionScope(boolean subset, Set<Integer> slots, Set<Integer> referencedSlots) {
    }

    /**
     * Cap on the UTF-8 size of the serialized scene: 16 MiB.
     */
    static final int MAX_SCENE_BYTES = 16 * 1024 * 1024;

    /**
     * The title field, when null, lets each menu's own title be used unlocalized. retained is null
     * for the public constructor and a fresh UiRetainedBindings per forContext instance, shared by
     * every resolve call on that instance.
     */
    private final JsonUiProgram program;
    private final Title title;
    private final boolean nativeActions;
    private final UiRetainedBindings retained;

    /**
     * Plain instance: no title override, native actions off, no retained bindings.
     */
    public ContainerUi(final JsonUiProgram program) {
        this(program, null, false, null);
    }

    private ContainerUi(final JsonUiProgram program, final Title title, final boolean nativeActions, final UiRetainedBindings retained) {
        this.program = program;
        this.title = title;
        this.nativeActions = nativeActions;
        this.retained = retained;
    }

    /**
     * Context instance with its own retained bindings, so state the program retains carries across
     * repeated resolves of this object.
     */
    public static ContainerUi forContext(final JsonUiProgram program, final Title title, final boolean nativeActions) {
        return new ContainerUi(program, title, nativeActions, new UiRetainedBindings());
    }

    /**
     * A null kind, or a host control the program does not define, means this UI cannot present
     * that container.
     */
    public boolean presents(final Kind kind) {
        return kind != null && this.program.defines(kind.host);
    }

    public JsonObject resolve(final MenuView menu) {
        return this.resolve(menu, BundleTooltipUi.View.inactive());
    }

    /**
     * Argument and state failures, including the payload limit, surface as null rather than as
     * exceptions.
     */
    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View bundle) {
        try {
            return this.resolveScene(menu, bundle);
        } catch (final IllegalArgumentException | IllegalStateException unsupported) {
            return null;
        }
    }

    /**
     * Same as the bundle overload but with an inactive bundle view and the given toggle states.
     */
    public JsonObject resolve(final MenuView menu, final Map<String, Boolean> toggles) {
        try {
            return this.resolveScene(menu, toggles);
        } catch (final IllegalArgumentException | IllegalStateException unsupported) {
            return null;
        }
    }

    /**
     * Full form; every other resolve path funnels into the three-argument resolveScene.
     */
    public JsonObject resolve(final MenuView menu, final BundleTooltipUi.View bundle, final Map<String, Boolean> toggles) {
        try {
            return this.resolveScene(menu, bundle, toggles);
        } catch (final IllegalArgumentException | IllegalStateException unsupported) {
            return null;
        }
    }

    /**
     * Package-level entry that lets exceptions propagate instead of turning them into null.
     */
    JsonObject resolveScene(final MenuView menu) {
        return this.resolveScene(menu, BundleTooltipUi.View.inactive());
    }

    private JsonObject resolveScene(final MenuView menu, final Map<String, Boolean> toggles) {
        return this.resolveScene(menu, BundleTooltipUi.View.inactive(), toggles);
    }

    private JsonObject resolveScene(final MenuView menu, final BundleTooltipUi.View bundle) {
        return this.resolveScene(menu, bundle, Map.of());
    }

    /**
     * Builds a fresh Controller per call, so per-menu bindings never leak between menus; only
     * retained bindings persist.
     */
    private JsonObject resolveScene(final MenuView menu, final BundleTooltipUi.View bundle, final Map<String, Boolean> toggles) {
        final var bindings = new Controller(menu, this.title == null ? new Title(menu.title, false) : this.title, this.nativeActions);
        // The toggle map is copied, so later caller changes do not affect this resolve; Map.copyOf
        // throws on null keys or values.
        bindings.toggles = Map.copyOf(toggles);
        bindings.retain(this.retained);
        // The program's translation of the empty-bundle text is passed so the bundle bindings can
        // show it.
        bindings.bundle(bundle, this.program.translate("item.bundle.empty.description"));
        final var root = menu.kind.host;
        final var resolution = this.program.resolve(root, bindings);
        // A program that yields no root gives null directly, without the scene wrapper.
        if (resolution.root() == null) {
            return null;
        }
        final var scene = new JsonObject();
        scene.addProperty("format", 1);
        scene.addProperty("menu_id", menu.menuId);
        scene.add("root", resolution.root());
        final var missing = new JsonArray();
        // Template names the program could not find are listed in the scene; actionScope refuses
        // any scene where this list is not empty.
        resolution.missingTemplates().forEach(missing::add);
        scene.add("missing_templates", missing);
        // Measures the full serialized scene; exceeding the cap throws, which the public overloads
        // turn into null.
        if (scene.toString().getBytes(StandardCharsets.UTF_8).length > MAX_SCENE_BYTES) {
            throw new IllegalArgumentException("Container UI exceeds the payload limit");
        }
        return scene;
    }

    /**
     * Works from a resolved scene alone. It requires an existing scene with no missing templates,
     * starts at the root as visible, enabled and not manual, and uses a one-element array as a
     * mutable flag shared through the recursion.
     */
    public static ActionScope actionScope(final JsonObject scene, final int containerSlots) {
        if (scene == null || !scene.getAsJsonArray("missing_templates").isEmpty()) {
            throw new IllegalArgumentException("Incomplete native inventory program");
        }
        final Set<Integer> actions = new HashSet<>();
        final Set<Integer> customRenderers = new HashSet<>();
        final boolean[] manual = new boolean[1];
        collectActions(scene.getAsJsonObject("root"), true, true, false, containerSlots, actions, customRenderers, manual);
        return new ActionScope(manual[0] && !actions.isEmpty(), Set.copyOf(actions), Set.copyOf(customRenderers));
    }

    // Walks the scene tree, inheriting visibility, enablement and manual inventory handling from parents
    private static void collectActions(final JsonObject node, final boolean parentVisible, final boolean parentEnabled, final boolean parentManual, final int containerSlots, final Set<Integer> actions, final Set<Integer> customRenderers, final boolean[] manual) {
        // A node is visible or enabled only if every ancestor is; manual mode, once switched on,
        // stays on for the whole subtree.
        final boolean visible = parentVisible && stateFlag(node, "visible", true);
        final boolean enabled = parentEnabled && stateFlag(node, "enabled", true);
        final boolean scopeManual = parentManual || stateFlag(node, "inventory_manual", false);
        // Manual slots are recorded before the visibility check, so hidden item nodes still appear
        // in referencedSlots.
        if (scopeManual && "container_items".equals(JsonUiProgram.string(node, "collection")) && node.has("inventory_slot")) {
            // intValueExact throws ArithmeticException for fractional or out-of-int values; the
            // range check then keeps the slot within the container part of the menu.
            final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
            if (slot < 0 || slot >= containerSlots) {
                throw new IllegalArgumentException("Invalid native manual item slot");
            }
            customRenderers.add(slot);
        }
        // A hidden node stops the walk: its actions, its children and its manual flag are all
        // ignored.
        if (!visible) {
            return;
        }
        manual[0] |= scopeManual;
        // A disabled node skips its own actions, and because enabled is passed down, every
        // descendant's actions are skipped as well.
        if (node.has("inventory_actions") && enabled) {
            for (final var actionElement : node.getAsJsonArray("inventory_actions")) {
                final var action = actionElement.getAsJsonObject();
                final var target = action.get("to_button_id").getAsString();
                // Other targets are ignored outside manual scopes; inside one, only the hover
                // action is tolerated and anything else fails the whole scope.
                if (!"button.container_auto_place_one".equals(target)) {
                    if (scopeManual && !"button.container_slot_hovered".equals(target)) {
                        throw new IllegalArgumentException("Unsupported native manual inventory action");
                    }
                    continue;
                }
                // A count-one action counts only on a manual container_items node that has a slot
                // and uses a pressed mapping; any other placement throws.
                if (!scopeManual || !"container_items".equals(JsonUiProgram.string(node, "collection")) || !node.has("inventory_slot") || !"pressed".equals(JsonUiProgram.string(action, "mapping_type"))) {
                    throw new IllegalArgumentException("Unbound native count-one action scope");
                }
                final int slot = node.get("inventory_slot").getAsBigDecimal().intValueExact();
                if (slot < 0 || slot >= containerSlots) {
                    throw new IllegalArgumentException("Invalid native action slot");
                }
                actions.add(slot);
            }
        }
        if (node.has("children")) {
            for (final var child : node.getAsJsonArray("children")) {
                collectActions(child.getAsJsonObject(), visible, enabled, scopeManual, containerSlots, actions, customRenderers, manual);
            }
        }
    }

    /**
     * A missing flag takes the given default; anything other than a JSON boolean, including the
     * string "true", throws.
     */
    private static boolean stateFlag(final JsonObject node, final String name, final boolean implicit) {
        if (!node.has(name)) {
            return implicit;
        }
        final var value = node.get(name);
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
            return value.getAsBoolean();
        }
        throw new IllegalArgumentException("Unknown native inventory state " + name);
    }

    /**
     * Deep-copies every value into an immutable map, so neither side shares mutable JSON;
     * Map.copyOf rejects null values.
     */
    static Map<String, JsonElement> copy(final Map<String, JsonElement> values) {
        final Map<String, JsonElement> result = new HashMap<>();
        values.forEach((name, value) -> result.put(name, value.deepCopy()));
        return Map.copyOf(result);
    }

    /**
     * UiBindings backed by one menu snapshot. It maps collection names to slot-derived
     * collections, holds global bindings, and rewrites nodes in decorate so actionScope can later
     * read slot, count and action stamps.
     */
    static class Controller implements UiBindings {

        private Map<String, Boolean> toggles = Map.of();
        /**
         * Mapping targets kept on slot nodes whatever nativeActions is; the count-one target is
         * added only when native actions are on.
         */
        private static final Set<String> ACTIONS = Set.of(
            "button.container_take_all_place_all",
            "button.container_take_half_place_one",
            "button.container_auto_place",
            "button.drop_one",
            "button.drop_all",
            "button.coalesce_stack",
            "button.shape_drawing",
            "button.container_slot_hovered"
        );

        private final boolean nativeActions;
        private UiRetainedBindings retained;
        protected final Map<String, Collection> collections = new HashMap<>();
        protected final Map<String, JsonElement> globals = new HashMap<>();
        private List<UiFactoryInstances.Instance> itemDetails = List.of();
        private SelectedItem selectedItem;
        /**
         * Names added by registerSingleton; decorate uses them to bind unscoped controls to a
         * fixed slot.
         */
        private final Set<String> singletonCollections = new HashSet<>();
        private final Map<Integer, Slot> slots = new HashMap<>();

        /**
         * For the brewing stand, slots 0 to 2 become the result collection, slot 3 the input and
         * slot 4 the fuel. The input gets no empty flag because its binding name is empty.
         */
        private Controller(final MenuView menu, final Title title, final boolean nativeActions) {
            this(menu.containerSlots, menu.slots, menu.cursor, title, nativeActions);
            if (menu.kind == Kind.BREWING_STAND) {
                this.collections.put("brewing_result_items", collection(this.slots, 0, 3));
                this.registerSingleton("brewing_input_item", 3, "");
                this.registerSingleton("brewing_fuel_item", 4, "#empty_fuel_image_visible");
                this.globals.putAll(BrewingStandUi.bindings(menu.data));
            }
        }

        /**
         * Slots are indexed before the collections are built because collection reads them. The
         * container starts at slot 0, then 27 inventory slots, then 9 hotbar slots; a 27-slot
         * chest puts inventory at 27 to 53 and hotbar at 54 to 62.
         */
        Controller(final int containerSlots, final List<Slot> sourceSlots, final Map<String, JsonElement> cursor, final Title title, final boolean nativeActions) {
            this.nativeActions = nativeActions;
            sourceSlots.forEach(slot -> this.slots.put(slot.javaSlot, slot));

            this.collections.put("container_items", collection(this.slots, 0, containerSlots));
            this.collections.put("inventory_items", collection(this.slots, containerSlots, 27));
            this.collections.put("hotbar_items", collection(this.slots, containerSlots + 27, 9));

            this.globals.put("$container_title", new JsonPrimitive(title.raw));
            this.globals.put("$localize_title", new JsonPrimitive(title.localize));
            this.globals.put("$thistext", new JsonPrimitive(title.raw));
            this.globals.put("$desktop_screen", new JsonPrimitive(true));
            this.globals.put("$pocket_screen", new JsonPrimitive(false));
            this.globals.put("#is_using_gamepad", new JsonPrimitive(false));
            this.globals.put("#is_using_touch", new JsonPrimitive(false));
            this.globals.put("#is_container_screen", new JsonPrimitive(true));
            this.globals.put("#close_button_visible", new JsonPrimitive(true));
            // The cursor bindings are added after the fixed defaults, so a cursor key with the
            // same name replaces a default.
            this.globals.putAll(cursor);
            final var selectedItem = new JsonObject();
            selectedItem.addProperty("cursor", true);
            // The default selection marks the cursor; selectedItem replaces it with a
            // selected_slot reference, the two shapes decorate checks for in #item_id_aux.
            this.globals.put("#inventory_selected_item", selectedItem);
        }

        @Override
        public UiRetainedBindings retainedBindings() {
            return this.retained;
        }

        final Controller retain(final UiRetainedBindings retained) {
            this.retained = retained;
            return this;
        }

        /**
         * Replaces the item details with the bundle view's entries and adds the bundle globals and
         * the bundle_items collection.
         */
        final Controller bundle(final BundleTooltipUi.View view, final String emptyDescription) {
            this.itemDetails = view.details();
            this.globals.putAll(BundleTooltipUi.bindings(view, emptyDescription));
            this.collections.put("bundle_items", BundleTooltipUi.collection(view));
            return this;
        }

        /**
         * A null item leaves the cursor default in place. Otherwise the source slot must exist and
         * show a stack count at least the selected count, so selecting 5 from a stack of 3 throws.
         */
        final Controller selectedItem(final SelectedItem item) {
            if (item == null) {
                return this;
            }
            final var source = this.slots.get(item.sourceSlot);
            if (source == null || !source.presentation.containsKey("#inventory_stack_count") || item.count > source.presentation.get("#inventory_stack_count").getAsInt()) {
                throw new IllegalArgumentException("Selected inventory item differs from its source slot");
            }
            this.selectedItem = item;
            this.globals.putAll(item.presentation);
            final var reference = new JsonObject();
            reference.addProperty("selected_slot", item.sourceSlot);
            this.globals.put("#inventory_selected_item", reference);
            this.globals.put("#inventory_selected_item_stack_count", new JsonPrimitive(item.count));
            return this;
        }

        protected final void registerSingleton(final String collection, final int sourceSlot, final String emptyBinding) {
            this.collections.put(collection, singleton(this.slots, sourceSlot, emptyBinding));
            this.singletonCollections.add(collection);
        }

        /**
         * Each entry is the slot's presentation plus #item_renderer_data holding the slot number
         * and a 0-based #collection_index. The details carry the total, and every slot in the
         * range must exist, which MenuView's numbering guarantees.
         */
        static Collection collection(final Map<Integer, Slot> slots, final int firstSlot, final int count) {
            final List<Map<String, JsonElement>> entries = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                final var slot = slots.get(firstSlot + i);
                final Map<String, JsonElement> entry = new HashMap<>(slot.presentation);
                final var reference = new JsonObject();
                reference.addProperty("java_slot", slot.javaSlot);
                entry.put("#item_renderer_data", reference);
                entry.put("#collection_index", new JsonPrimitive(i));
                entries.add(entry);
            }
            return new Collection(entries, Map.of("#collection_total_items", new JsonPrimitive(count)));
        }

        /**
         * One-entry collection whose details also take the entry's own bindings, so they resolve
         * without a scope. With a binding name, the flag is true when the stack count is 0, e.g.
         * an empty fuel slot gives #empty_fuel_image_visible true.
         */
        private static Collection singleton(final Map<Integer, Slot> slots, final int sourceSlot, final String emptyBinding) {
            final var source = collection(slots, sourceSlot, 1);
            final Map<String, JsonElement> details = new HashMap<>(source.details());
            details.putAll(source.entries().getFirst());
            if (!emptyBinding.isEmpty()) {
                final var count = details.get("#inventory_stack_count");
                if (count == null || !count.isJsonPrimitive() || !count.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Brewing slot count is unavailable");
                }
                details.put(emptyBinding, new JsonPrimitive(count.getAsInt() == 0));
            }
            return new Collection(source.entries(), details);
        }

        /**
         * Returns the live map rather than a copy.
         */
        @Override
        public Map<String, JsonElement> globals() {
            return this.globals;
        }

        @Override
        public String defaultCollection() {
            return "container_items";
        }

        /**
         * form_buttons and custom_form are claimed here but always resolve to an empty collection.
         */
        @Override
        public boolean ownsCollection(final String collection) {
            return this.collections.containsKey(collection) || Set.of("form_buttons", "custom_form").contains(collection);
        }

        @Override
        public Collection collection(final String name, final Scope parent) {
            if (Set.of("form_buttons", "custom_form").contains(name)) {
                return new Collection(List.of(), Map.of());
            }
            final var result = this.collections.get(name);
            if (result == null) {
                throw new IllegalArgumentException("Unsupported inventory collection " + name);
            }
            return result;
        }

        /**
         * A null scope has no variables; otherwise the entry at the scope's index of its named
         * collection.
         */
        @Override
        public Map<String, JsonElement> variables(final Scope scope) {
            return scope == null ? Map.of() : this.collection(scope.collection(), scope.parent()).entries().get(scope.index());
        }

        /**
         * Scope variables override globals. The selected-bundle flag is forced false outside
         * bundle_items, and brewing result and fuel scopes get their empty-image flag from the raw
         * count. Only after that is the count replaced by its formatted text, so the zero test
         * sees the number.
         */
        @Override
        public Map<String, JsonElement> bindings(final Scope scope) {
            final Map<String, JsonElement> result = new HashMap<>(this.globals);
            result.putAll(this.variables(scope));
            if (scope == null || !"bundle_items".equals(scope.collection())) {
                result.put("#is_selected_bundle_item_slot", new JsonPrimitive(false));
            }
            if (scope != null && Set.of("brewing_result_items", "brewing_fuel_item").contains(scope.collection())) {
                final var count = result.get("#inventory_stack_count");
                if (count == null || !count.isJsonPrimitive() || !count.getAsJsonPrimitive().isNumber()) {
                    throw new IllegalArgumentException("Brewing slot count is unavailable");
                }
                final String ownImage = scope.collection().equals("brewing_result_items")
                    ? "#empty_bottle_image_visible"
                    : "#empty_fuel_image_visible";
                result.put(ownImage, new JsonPrimitive(count.getAsInt() == 0));
            }
            final var count = result.get("#inventory_stack_count");
            if (count != null && count.isJsonPrimitive() && count.getAsJsonPrimitive().isNumber()) {
                result.put("#inventory_stack_count", new JsonPrimitive(InventoryStackCount.format(count.getAsInt())));
            }
            return result;
        }

        @Override
        public Map<String, JsonElement> controlBindings(final String name) {
            final var state = this.toggles.get(name);
            return state == null ? Map.of() : Map.of("#toggle_state", new JsonPrimitive(state));
        }

        @Override
        public String factoryKey() {
            return "";
        }

        /**
         * Only the selected-item details factory is served, with the bundle view's details; any
         * other definition gets null.
         */
        @Override
        public List<UiFactoryInstances.Instance> factoryInstances(final String definition, final Scope scope) {
            return definition.equals("selected_item_details_factory") ? this.itemDetails : null;
        }

        /**
         * Called per resolved node. It marks manual grids, attaches slot or bundle identity,
         * redirects renderers and labels to the selection or cursor, and filters button mappings
         * into inventory_actions. The steps run in this order because later ones read fields the
         * earlier ones add.
         */
        @Override
        public void decorate(final JsonObject node, final JsonObject control, final Map<String, JsonElement> values, final Scope scope) {
            // With native actions on, a grid that names a collection but has no item template
            // becomes a manual scope for actionScope.
            if (this.nativeActions
                    && "grid".equals(JsonUiProgram.string(node, "type"))
                    && node.has("collection_name") && !node.has("grid_item_template")) {
                node.addProperty("inventory_manual", true);
            }
            // Scoped nodes get their collection and index, plus either the Java slot or the bundle
            // slot and identity found in #item_renderer_data.
            if (scope != null) {
                node.addProperty("collection", scope.collection());
                node.addProperty("collection_index", scope.index());
                if (this.variables(scope).get("#item_renderer_data") instanceof final JsonObject reference && reference.has("java_slot")) {
                    node.addProperty("inventory_slot", reference.get("java_slot").getAsInt());
                } else if (this.variables(scope).get("#item_renderer_data") instanceof final JsonObject bundle && bundle.has("bundle_slot")) {
                    node.addProperty("bundle_slot", bundle.get("bundle_slot").getAsInt());
                    node.addProperty("bundle_identity", bundle.get("bundle_identity").getAsInt());
                }
            } else if (this.singletonCollections.contains(UiExpression.text(values.get("$item_collection_name")))) {
                final var collection = UiExpression.text(values.get("$item_collection_name"));
                final var reference = this.collections.get(collection).details().get("#item_renderer_data").getAsJsonObject();
                node.addProperty("inventory_slot", reference.get("java_slot").getAsInt());
                node.addProperty("collection", collection);
                node.addProperty("collection_index", 0);
            }
            // An item renderer fed by a selection reference loses any slot or bundle binding and
            // is pointed at the selected slot or the cursor.
            if ("inventory_item_renderer".equals(JsonUiProgram.string(node, "renderer"))
                && values.get("#item_id_aux") instanceof final JsonObject source
                && (source.has("selected_slot") || source.has("cursor"))) {
                node.remove("inventory_slot");
                node.remove("bundle_slot");
                node.remove("bundle_identity");
                if (source.has("selected_slot")) {
                    node.addProperty("inventory_selected_slot", source.get("selected_slot").getAsInt());
                } else {
                    node.addProperty("inventory_cursor", true);
                }
            }
            // A label is tagged by where its count comes from: its own slot, a bundle slot, or the
            // selected stack, which falls back to the cursor when no item was selected.
            if ("label".equals(JsonUiProgram.string(node, "type"))) {
                final var source = countSource(control, values);
                if (node.has("inventory_slot") && "#inventory_stack_count".equals(source)) {
                    node.addProperty("inventory_count", "slot");
                } else if (node.has("bundle_slot") && "#inventory_stack_count".equals(source)) {
                    node.addProperty("inventory_count", "bundle");
                } else if ("#inventory_selected_item_stack_count".equals(source)) {
                    node.remove("inventory_slot");
                    node.remove("bundle_slot");
                    node.remove("bundle_identity");
                    node.addProperty("inventory_count", this.selectedItem == null ? "cursor" : "selected");
                    if (this.selectedItem != null) {
                        node.addProperty("inventory_selected_slot", this.selectedItem.sourceSlot);
                    }
                }
            }
            // Each mapping's fields are resolved in place against the current values, and ignored
            // is written back only when it was present. Ignored mappings keep their place in
            // button_mappings but add nothing.
            if (node.has("button_mappings") && node.get("button_mappings").isJsonArray()) {
                final var actions = new JsonArray();
                for (final var actionElement : node.getAsJsonArray("button_mappings")) {
                    final var mapping = actionElement.getAsJsonObject();
                    for (final var field : List.of("from_button_id", "to_button_id", "mapping_type")) {
                        if (mapping.has(field)) {
                            mapping.addProperty(field, UiExpression.text(JsonUiProgram.resolveValue(mapping.get(field), values, 0)));
                        }
                    }
                    final boolean ignored = UiExpression.truth(JsonUiProgram.resolveValue(mapping.get("ignored"), values, 0));
                    if (mapping.has("ignored")) {
                        mapping.addProperty("ignored", ignored);
                    }
                    if (ignored) {
                        continue;
                    }
                    final var action = JsonUiProgram.string(mapping, "to_button_id");
                    if (node.has("inventory_slot")
                            && (ACTIONS.contains(action) || this.nativeActions && "button.container_auto_place_one".equals(action))) {
                        // A deep copy keeps inventory_actions from sharing objects with
                        // button_mappings.
                        final var translated = mapping.deepCopy();
                        translated.addProperty("to_button_id", action);
                        actions.add(translated);
                    } else if (Set.of("button.menu_exit", "button.try_menu_exit").contains(action)) {
                        node.addProperty("inventory_command", "close");
                    }
                }
                // The array is added only when non-empty, so the presence of inventory_actions on
                // a node means at least one real action.
                if (!actions.isEmpty()) {
                    node.add("inventory_actions", actions);
                }
            }
        }

        /**
         * Starts from the text binding's name, then scans the bindings; the last active binding
         * that targets #text wins. If that binding reads from another control, the result becomes
         * empty so it is not taken as a count.
         */
        private static String countSource(final JsonObject control, final Map<String, JsonElement> values) {
            var source = JsonUiProgram.bindingName(control, "text", values);
            final var bindings = control.has("bindings") && control.get("bindings").isJsonArray()
                ? control.get("bindings")
                : JsonUiProgram.resolveValue(control.get("bindings"), values, 0);
            // Bindings that are missing or resolve to a non-array leave the text binding's name as
            // the answer.
            if (!bindings.isJsonArray()) {
                return source;
            }
            for (final var element : bindings.getAsJsonArray()) {
                final var binding = element.getAsJsonObject();
                final var type = JsonUiProgram.bindingName(binding, "binding_type", values);
                // Bindings of type none or marked ignored never change the source.
                if ("none".equals(type) || UiExpression.truth(JsonUiProgram.resolveValue(binding.get("ignored"), values, 0))) {
                    continue;
                }
                final var name = JsonUiProgram.bindingSource(binding, values);
                final var target = binding.has("target_property_name")
                    ? JsonUiProgram.bindingName(binding, "target_property_name", values)
                    : binding.has("binding_name_override") ? JsonUiProgram.bindingName(binding, "binding_name_override", values) : name;
                if ("#text".equals(target)) {
                    source = JsonUiProgram.bindingName(binding, "source_control_name", values).isEmpty() ? name : "";
                }
            }
            return source;
        }

    }

}
