/*
 * Turns the laid-out draws of an inventory-style screen into hit-testable control regions, and
 * checks that each button's authored mappings only use actions the current mode (plain, cooking or
 * player) supports. All the work happens in the constructor. It first gathers the search-clear
 * buttons and the targets of global mappings. It then parses recipe, preference and navigation
 * controls per draw, validates them, records owned inventory slots and keeps a region for each
 * visible interactive draw. Regions are ordered front to back, and every pointer query answers
 * from the first region containing the point. Slot coverage is checked afterwards against the
 * slots registered during construction, and invalid authoring fails with IllegalArgumentException.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.draberia.viabedrock.api.model.NativeCookingAction;

final class NativeContainerGeometry {
    /**
     * Extra targets accepted on any button when the screen is in player mode.
     */
    static final Set<String> PLAYER_FALLBACK_ACTIONS = Set.of("button.container_reset_held", "button.destroy_selection");
    /**
     * Allowed on recipe cells in player mode; cooking mode adds only the two drop actions
     * separately.
     */
    static final Set<String> RECIPE_AUXILIARY_ACTIONS = Set.of(
            "button.drop_one", "button.drop_all", "button.shape_drawing");
    /**
     * The only keys a recipe_actions entry may carry; any other key makes recipe() reject the
     * node.
     */
    private static final Set<String> RECIPE_MAPPING_FIELDS = Set.of(
            "from_button_id", "to_button_id", "mapping_type", "ignored", "consume_event");
    /**
     * Clear buttons found inside cooking search editors, compared by identity rather than equals,
     * so membership refers to the exact scene node.
     */
    private final Set<NativeUiScene.Node> searchClear =
            Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Visible interactive regions, front to back; every hit test scans this list in order and
     * stops at the first match.
     */
    private final List<ControlRegion> controls;
    private final List<NativeUiPresentation.Draw> draws;
    /**
     * Slots owned by some mapped draw, including draws that are disabled or not visible; read by
     * the coverage checks.
     */
    private final Set<Integer> registered = new HashSet<>();
    /**
     * Set when any draw, visible or not, is a cooking navigation control; it alone makes
     * hasPreferences true.
     */
    private boolean navigation;

    /**
     * The shorter constructors default to no recipe authority, cooking off and player off.
     */
    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount) {
        this(draws, slotCount, Map.of());
    }
    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount,
                            final Map<Integer, Set<String>> recipeActions) {
        this(draws, slotCount, recipeActions, false);
    }
    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount,
                            final Map<Integer, Set<String>> recipeActions, final boolean cooking) {
        this(draws, slotCount, recipeActions, cooking, false);
    }
    NativeContainerGeometry(final List<NativeUiPresentation.Draw> draws, final int slotCount,
                            final Map<Integer, Set<String>> recipeActions, final boolean cooking,
                            final boolean player) {
        this.draws = List.copyOf(draws);
        // Search-clear buttons must be known before the main loop, because validateActions and
        // each region's clear inputs read searchClear.
        if (cooking) {
            for (final NativeUiPresentation.Draw draw : draws) {
                if (cookingSearchEditor(draw.box().node())) collectSearchClear(draw.box().node());
            }
        }
        // Symbols produced by global-scope mappings or hover bindings anywhere on the screen;
        // validateActions rejects pointer actions whose mapping source is one of these.
        final Set<Integer> reinjected = new HashSet<>();
        if (cooking) for (final NativeUiPresentation.Draw draw : draws) {
            final NativeUiInput input = NativeUiInput.parse(draw.box().node().properties());
            for (final NativeUiInput.Mapping mapping : input.mappings()) {
                if (mapping.scope() == NativeUiInput.Scope.GLOBAL) reinjected.add(mapping.target());
            }
            for (final NativeUiInput.HoverBinding mapping : input.hoverBindings()) {
                if (mapping.scope() == NativeUiInput.Scope.GLOBAL) reinjected.add(mapping.target());
            }
        }
        final List<ControlRegion> regions = new ArrayList<>();
        for (final NativeUiPresentation.Draw draw : draws) {
            final NativeUiLayout.Box box = draw.box();
            final NativeUiScene.Node node = box.node();
            // Recipe parsing runs for disabled draws too, so malformed recipe authoring throws
            // even when hidden; only the authority check depends on enabled.
            final RecipeControl recipe = recipe(node, draw.enabled(), recipeActions);
            final NativeCookingPreferenceControl preference = cooking
                    ? NativeCookingPreferenceControl.parse(node) : null;
            final boolean navigation = cooking && NativeCookingNavigation.mapped(node);
            // Button actions are checked only for enabled draws; a disabled draw may carry
            // unsupported mappings.
            if (draw.enabled()) validateActions(node, recipe, cooking, reinjected, player, searchClear.contains(node));
            final boolean mappedSlot = node.properties().has("inventory_actions")
                    && node.properties().has("inventory_slot");
            // Help inputs are gathered only in player or cooking mode, so elsewhere a help mapping
            // alone does not make a node a command.
            final Set<String> help = player || cooking ? helpInputs(node) : Set.of();
            // && binds tighter than ||: the node is a command if it has help inputs, or if it is a
            // button with a close command or help_close flag.
            final boolean command = !help.isEmpty() || node.type().equals("button")
                    && (node.string("inventory_command", "").equals("close") || node.flag("help_close", false));
            // A draw may own either a slot or a recipe cell, never both.
            if (mappedSlot && recipe != null) {
                throw new IllegalArgumentException("Recipe control cannot also own an inventory slot");
            }
            if (navigation && (mappedSlot || recipe != null)) {
                throw new IllegalArgumentException("Native navigation cannot also own an inventory or recipe action");
            }
            // Recorded before the filters below, so an invisible navigation control still counts.
            this.navigation |= navigation;
            final Set<String> clearInputs = searchClear.contains(node)
                    ? searchClearInputs(node) : Set.of();
            // Draws with nothing to hit-test are skipped; they add neither a region nor a
            // registered slot.
            if (!mappedSlot && !command && recipe == null && preference == null && !navigation
                    && clearInputs.isEmpty()) continue;
            // -1 marks a region without a slot, which is what hovered reports for it.
            final int slot = mappedSlot ? node.properties().get("inventory_slot").getAsInt() : -1;
            if (mappedSlot && (slot < 0 || slot >= slotCount)) {
                throw new IllegalArgumentException("Invalid native inventory slot");
            }
            // Registered before the visibility test, so a slot drawn disabled, transparent or
            // clipped away still counts as covered.
            if (mappedSlot) registered.add(slot);
            // Only enabled, non-transparent draws with a non-empty visible area become regions;
            // hit testing itself uses bounds intersected with clip.
            if (draw.enabled() && draw.alpha() > 0 && box.visibleBounds().width() > 0
                    && box.visibleBounds().height() > 0) {
                regions.add(new ControlRegion(slot, closeInputs(node), help, clearInputs,
                        recipe, preference, box.bounds(), box.clip(), box.layer()));
            }
        }
        // Later draws lie on top; order front to back so hit tests stop at the topmost region
        final ArrayList<ControlRegion> frontToBack = new ArrayList<>(regions.reversed());
        // List.sort is stable, so draws on equal layers keep the reversed order: draws A and B on
        // layer 1 and C on layer 0 give B, A, C.
        frontToBack.sort(Comparator.comparingDouble(ControlRegion::layer).reversed());
        controls = List.copyOf(frontToBack);
    }

    /**
     * True when the new list has the same boxes by identity, the same enabled flags and the same
     * visibility by alpha in the same order. An alpha change that stays positive keeps the
     * instance reusable, while a new but equal box object does not.
     */
    boolean reusableFor(final List<NativeUiPresentation.Draw> draws) {
        if (this.draws.size() != draws.size()) return false;
        for (int index = 0; index < draws.size(); index++) {
            final NativeUiPresentation.Draw previous = this.draws.get(index);
            final NativeUiPresentation.Draw current = draws.get(index);
            if (previous.box() != current.box() || previous.enabled() != current.enabled()
                    || previous.alpha() > 0 != current.alpha() > 0) return false;
        }
        return true;
    }

    /**
     * Recognises an edit box that only drives the recipe search bar, in one of two authored forms;
     * any wildcard option or an empty mapping list rules it out.
     */
    static boolean cookingSearchEditor(final NativeUiScene.Node node) {
        if (!node.type().equals("edit_box")) return false;
        final NativeUiInput input = NativeUiInput.parse(node.properties());
        if (input.mappings().isEmpty() || input.options().wildcard()) return false;
        // Direct form: every mapping must target search_bar_selected.
        if (node.string("text_box_name", "").equals("item_name")) {
            return input.mappings().stream().allMatch(mapping -> mapping.target()
                    == NativeUiInput.symbol("button.search_bar_selected"));
        }
        // Property-bag form: the name is "#text_box_name" and the bag's "#property_field" equals
        // "#item_name"; anything else is not a search editor.
        final JsonElement bag = node.properties().get("property_bag");
        if (!node.string("text_box_name", "").equals("#text_box_name") || bag == null
                || !bag.isJsonObject() || !bag.getAsJsonObject().has("#property_field")
                || !bag.getAsJsonObject().get("#property_field").equals(new JsonPrimitive("#item_name"))) {
            return false;
        }
        final Set<Integer> targets = Set.of(
                NativeUiInput.symbol("button.search_bar_selected"),
                NativeUiInput.symbol("button.search_bar_deselected"),
                NativeUiInput.symbol("button.search_bar_clear"));
        // Every mapping must hit one of the three search targets, at least one select mapping must
        // handle select, and every hover binding must target search_bar_hovered (true when there
        // are none).
        return input.mappings().stream().allMatch(mapping -> targets.contains(mapping.target()))
                && input.mappings().stream().anyMatch(mapping -> mapping.target()
                == NativeUiInput.symbol("button.search_bar_selected") && mapping.handleSelect())
                && input.hoverBindings().stream().allMatch(mapping -> mapping.target()
                == NativeUiInput.symbol("button.search_bar_hovered"));
    }
    /**
     * Depth-first over descendants only; the editor node itself is never added.
     */
    private void collectSearchClear(final NativeUiScene.Node node) {
        for (final NativeUiScene.Node child : node.children()) {
            if (child.type().equals("button") && NativeUiInput.parse(child.properties()).mappings().stream()
                    .anyMatch(mapping -> mapping.target()
                    == NativeUiInput.symbol("button.text_edit_box_clear"))) searchClear.add(child);
            collectSearchClear(child);
        }
    }
    /**
     * Collects the source inputs of non-ignored pressed mappings to text_edit_box_clear.
     */
    private static Set<String> searchClearInputs(final NativeUiScene.Node node) {
        final Set<String> inputs = new HashSet<>();
        for (final JsonElement value : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = value.getAsJsonObject();
            if (NativeUiScene.string(mapping, "to_button_id", "")
                    .equals("button.text_edit_box_clear")
                    && NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")
                    && (!mapping.has("ignored") || !mapping.get("ignored").getAsBoolean())) {
                inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
            }
        }
        // Drops the empty name the default yields for a mapping without from_button_id; the same
        // step ends closeInputs and helpInputs.
        inputs.remove("");
        return Set.copyOf(inputs);
    }

    /**
     * Identity lookup of a scene node, independent of position.
     */
    boolean clearsSearch(final NativeUiScene.Node node) {
        return searchClear.contains(node);
    }
    /**
     * The front-most region under the pointer decides, so a region without clear inputs blocks a
     * clear button beneath it.
     */
    boolean clearsSearch(final double x, final double y, final String input) {
        for (final ControlRegion region : controls) if (region.contains(x, y)) {
            return region.searchClearInputs.contains(input);
        }
        return false;
    }

    /**
     * Only close nodes with mappings contribute; the result is the sources of non-ignored pressed
     * mappings to menu_exit or try_menu_exit.
     */
    private static Set<String> closeInputs(final NativeUiScene.Node node) {
        if (!(node.string("inventory_command", "").equals("close") || node.flag("help_close", false))
                || !node.properties().has("button_mappings")) return Set.of();
        final Set<String> inputs = new HashSet<>();
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject();
            if ((!mapping.has("ignored") || !mapping.get("ignored").getAsBoolean())
                    && NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")
                    && Set.of("button.menu_exit", "button.try_menu_exit")
                    .contains(NativeUiScene.string(mapping, "to_button_id", ""))) {
                inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
            }
        }
        inputs.remove("");
        return Set.copyOf(inputs);
    }
    /**
     * Sources of non-ignored pressed mappings to button.help, for buttons only.
     */
    private static Set<String> helpInputs(final NativeUiScene.Node node) {
        if (!node.type().equals("button") || !node.properties().has("button_mappings")) return Set.of();
        final Set<String> inputs = new HashSet<>();
        for (final JsonElement value : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = value.getAsJsonObject();
            if ((!mapping.has("ignored") || !mapping.get("ignored").getAsBoolean())
                    && NativeUiScene.string(mapping, "mapping_type", "").equals("pressed")
                    && NativeUiScene.string(mapping, "to_button_id", "").equals("button.help")) {
                inputs.add(NativeUiScene.string(mapping, "from_button_id", ""));
            }
        }
        inputs.remove("");
        return Set.copyOf(inputs);
    }

    /**
     * Builds the recipe cell for a node with recipe_actions, or returns null without them;
     * authority maps a recipe id to the mode buttons it may use.
     */
    private static RecipeControl recipe(final NativeUiScene.Node node, final boolean enabled,
                                        final Map<Integer, Set<String>> authority) {
        if (!node.properties().has("recipe_actions")) return null;
        if (!node.type().equals("button") || !node.string("collection", "").equals("recipe_book")
                || !node.properties().has("recipe_id") || node.properties().has("inventory_slot")
                || node.properties().has("inventory_actions")) {
            throw new IllegalArgumentException("Recipe input has no distinct authored cell");
        }
        // intValueExact throws ArithmeticException for a fractional id such as 3.5 or one outside
        // int range.
        final int id = node.properties().get("recipe_id").getAsBigDecimal().intValueExact();
        final Map<String, NativeCookingAction.Mode> inputs = new HashMap<>();
        for (final JsonElement value : node.properties().getAsJsonArray("recipe_actions")) {
            final JsonObject mapping = value.getAsJsonObject();
            // ignored must be a JSON boolean; true skips the entry, false is treated like an
            // absent key.
            if (mapping.has("ignored")) {
                if (!mapping.get("ignored").isJsonPrimitive()
                        || !mapping.get("ignored").getAsJsonPrimitive().isBoolean()) {
                    throw new IllegalArgumentException("Invalid native recipe mapping state");
                }
                if (mapping.get("ignored").getAsBoolean()) continue;
            }
            // Keys must come from the whitelist, the three id fields must be JSON strings and
            // consume_event, if present, a boolean.
            if (!RECIPE_MAPPING_FIELDS.containsAll(mapping.keySet())
                    || !mappingString(mapping, "from_button_id")
                    || !mappingString(mapping, "to_button_id")
                    || !mappingString(mapping, "mapping_type")
                    || mapping.has("consume_event") && !(mapping.get("consume_event").isJsonPrimitive()
                    && mapping.get("consume_event").getAsJsonPrimitive().isBoolean())) {
                throw new IllegalArgumentException("Unsupported native recipe mapping attributes");
            }
            // A to_button_id matching no mode throws NoSuchElementException here rather than
            // IllegalArgumentException.
            final NativeCookingAction.Mode mode = Arrays.stream(NativeCookingAction.Mode.values())
                    .filter(candidate -> candidate.button().equals(
                            NativeUiScene.string(mapping, "to_button_id", ""))).findFirst().orElseThrow();
            final String source = NativeUiScene.string(mapping, "from_button_id", "");
            // The source must be non-empty, pressed, not marked consume_event false, authorised
            // for this recipe when enabled, not also a close input, and present as an equal object
            // in button_mappings.
            if (source.isEmpty() || !NativeUiScene.string(mapping, "mapping_type", "")
                    .equals("pressed")
                    || mapping.has("consume_event") && !mapping.get("consume_event").getAsBoolean()
                    || (enabled && !authority.getOrDefault(id, Set.of()).contains(mode.button()))
                    || closeInputs(node).contains(source)
                    || !node.properties().getAsJsonArray("button_mappings").contains(mapping)) {
                throw new IllegalArgumentException("Unsupported or unauthorized native recipe mapping");
            }
            // Repeating a source with the same mode is accepted once; the same source mapped to
            // two modes is ambiguous.
            final NativeCookingAction.Mode previous = inputs.putIfAbsent(source, mode);
            if (previous != null && previous != mode) {
                throw new IllegalArgumentException("Ambiguous native recipe input");
            }
        }
        // Checked after the loop: the id must be non-negative and at least one source must be
        // menu_select or menu_secondary_select, so a cell driven only by other inputs fails.
        if (id < 0 || inputs.keySet().stream().noneMatch(Set.of("button.menu_select",
                "button.menu_secondary_select")::contains)) {
            throw new IllegalArgumentException("Native recipe has no supported pointer input");
        }
        return new RecipeControl(id, Map.copyOf(inputs));
    }

    private static boolean mappingString(final JsonObject mapping, final String key) {
        return mapping.has(key) && mapping.get(key).isJsonPrimitive()
                && mapping.get(key).getAsJsonPrimitive().isString();
    }

    /**
     * Builds the set of allowed target names from the mode flags and the node, then rejects any
     * non-ignored mapping that targets something outside it; non-buttons and buttons without
     * mappings pass unchecked.
     */
    private static void validateActions(final NativeUiScene.Node node, final RecipeControl recipe,
                                        final boolean cooking, final Set<Integer> reinjected,
                                        final boolean player, final boolean searchClear) {
        if (!node.type().equals("button") || !node.properties().has("button_mappings")) return;
        final Set<String> supported = new HashSet<>();
        if (cooking && NativeCookingNavigation.mapped(node)) {
            supported.addAll(NativeCookingNavigation.TARGETS);
        }
        if (cooking) supported.addAll(Set.of("button.search_bar_clear", "button.help",
                "button.container_reset_held"));
        if (cooking) supported.addAll(NativeCookingNavigation.UNREGISTERED_TARGETS);
        if (cooking) supported.addAll(NativeCookingSourceInput.CONTROL_TARGETS);
        if (searchClear) supported.add("button.text_edit_box_clear");
        if (recipe != null) recipe.inputs.values().forEach(mode -> supported.add(mode.button()));
        // Slot hover is allowed on recipe cells, and on slot nodes in player or cooking mode.
        if (recipe != null || (player || cooking) && node.properties().has("inventory_slot")) {
            supported.add("button.container_slot_hovered");
        }
        if (recipe != null && player) supported.addAll(RECIPE_AUXILIARY_ACTIONS);
        if (recipe != null && cooking) supported.addAll(Set.of(
                "button.drop_one", "button.drop_all"));
        if (player) supported.addAll(PLAYER_FALLBACK_ACTIONS);
        if (player || cooking) {
            supported.addAll(NativeInventorySourceState.NAVIGATION_TARGETS);
        }
        if (player && node.properties().has("inventory_slot")) {
            supported.add("button.container_auto_destroy");
        }
        if (player) supported.addAll(Set.of("button.help", "button.search_bar_clear",
                "button.left_panel_tab_increment", "button.left_panel_tab_decrement",
                "button.hide_bundle_tooltip", "button.tapped_bundle_item_icon"));
        // The node's own inventory_actions targets are allowed as button targets.
        if (node.properties().has("inventory_actions")) for (final JsonElement action :
                node.properties().getAsJsonArray("inventory_actions")) {
            supported.add(action.getAsJsonObject().get("to_button_id").getAsString());
        }
        // Close nodes may map to either exit action.
        if (node.string("inventory_command", "").equals("close") || node.flag("help_close", false)) {
            supported.add("button.menu_exit");
            supported.add("button.try_menu_exit");
        }
        if (cooking) {
            // Pointer actions must not be reachable through global or reinjected mappings
            final Set<Integer> pointerTargets = new HashSet<>();
            // Pointer targets are the supported ones left after removing navigation,
            // source-control, reset, slot-hover and help targets.
            for (final String target : supported) if (!NativeCookingNavigation.TARGETS.contains(target)
                    && !NativeCookingNavigation.UNREGISTERED_TARGETS.contains(target)
                    && !NativeCookingSourceInput.CONTROL_TARGETS.contains(target)
                    && !target.equals("button.container_reset_held")
                    && !NativeInventorySourceState.NAVIGATION_TARGETS.contains(target)
                    && !target.equals("button.container_slot_hovered")
                    && !target.equals("button.help")) {
                pointerTargets.add(NativeUiInput.symbol(target));
            }
            final NativeUiInput input = NativeUiInput.parse(node.properties());
            // A mapping to a pointer target fails when it is global or its source is a reinjected
            // symbol; a hover binding fails only when it is global.
            if (input.mappings().stream().anyMatch(mapping -> pointerTargets.contains(mapping.target())
                    && (mapping.scope() == NativeUiInput.Scope.GLOBAL
                    || reinjected.contains(mapping.source())))
                    || input.hoverBindings().stream().anyMatch(mapping -> pointerTargets
                    .contains(mapping.target()) && mapping.scope() == NativeUiInput.Scope.GLOBAL)) {
                throw new IllegalArgumentException("Unsupported native reinjected pointer action");
            }
        }
        for (final JsonElement element : node.properties().getAsJsonArray("button_mappings")) {
            final JsonObject mapping = element.getAsJsonObject();
            final JsonElement ignored = mapping.get("ignored");
            // Only a boolean true skips a mapping; any other ignored value is still checked.
            if (ignored != null && ignored.isJsonPrimitive() && ignored.getAsJsonPrimitive().isBoolean()
                    && ignored.getAsBoolean()) continue;
            final JsonElement action = mapping.get("to_button_id");
            // An empty target is allowed; a missing to_button_id is not checked.
            if (action != null && !action.getAsString().isEmpty()
                    && !supported.contains(action.getAsString())) {
                throw new IllegalArgumentException("Unsupported native inventory button action "
                        + action.getAsString() + " on " + node.name());
            }
        }
    }

    /**
     * Slot of the front-most region under the point, or -1 when nothing is hit or that region owns
     * no slot.
     */
    int hovered(final double x, final double y) {
        for (final ControlRegion region : controls) if (region.contains(x, y)) return region.slot;
        return -1;
    }
    /**
     * Null when no region is hit or the front-most one is not a recipe cell.
     */
    RecipeControl recipe(final double x, final double y) {
        for (final ControlRegion region : controls) if (region.contains(x, y)) return region.recipe;
        return null;
    }
    /**
     * A recipe id with an immutable map from source input name to cooking mode.
     */
    record RecipeControl(int id, Map<String, NativeCookingAction.Mode> inputs) {
    }

    /**
     * Null when no region is hit or the front-most one has no preference.
     */
    NativeCookingPreferenceControl preference(final double x, final double y) {
        for (final ControlRegion region : controls) if (region.contains(x, y)) return region.preference;
        return null;
    }
    /**
     * Counts navigation from any draw, but preferences only from kept regions.
     */
    boolean hasPreferences() {
        return navigation || controls.stream()
                .anyMatch(region -> region.preference != null);
    }
    /**
     * True only when a kept region carries a LAYOUT preference.
     */
    boolean hasLayoutPreferences() {
        return controls.stream().anyMatch(region -> region.preference != null
                && region.preference.kind() == NativeCookingPreferenceControl.Kind.LAYOUT);
    }

    /**
     * The slot >= 0 guard keeps -1 from matching empty space or slotless regions.
     */
    boolean contains(final int slot, final double x, final double y) {
        return slot >= 0 && hovered(x, y) == slot;
    }
    /**
     * True only when the front-most region under the point is a close control and lists this
     * input.
     */
    boolean closes(final double x, final double y, final String input) {
        for (final ControlRegion region : controls) {
            if (region.contains(x, y)) return region.closeInputs.contains(input);
        }
        return false;
    }
    /**
     * True only when the front-most region under the point lists this input as a help input.
     */
    boolean help(final double x, final double y, final String input) {
        for (final ControlRegion region : controls) {
            if (region.contains(x, y)) return region.helpInputs.contains(input);
        }
        return false;
    }
    /**
     * Each required slot must be in range and registered; an empty requirement fails, so a screen
     * must name at least one actionable slot.
     */
    void requireAuthoredCoverage(final Set<Integer> requiredSlots, final int slotCount) {
        if (requiredSlots.isEmpty()) throw new IllegalArgumentException("Native inventory has no actionable slots");
        for (final int slot : requiredSlots) {
            if (slot < 0 || slot >= slotCount) throw new IllegalArgumentException("Invalid authored inventory slot");
            if (!registered.contains(slot)) {
                throw new IllegalArgumentException("Native inventory has an inaccessible authored slot");
            }
        }
    }
    /**
     * Every slot from 0 to slotCount - 1 must be registered; a slotCount of 0 passes.
     */
    void requireComplete(final int slotCount) {
        for (int slot = 0; slot < slotCount; slot++) {
            if (!registered.contains(slot)) {
                throw new IllegalArgumentException("Native inventory has inaccessible slots");
            }
        }
    }
    private record ControlRegion(int slot, Set<String> closeInputs, Set<String> helpInputs,
                                 Set<String> searchClearInputs, RecipeControl recipe,
                                 NativeCookingPreferenceControl preference,
                                 NativeUiLayout.Rect bounds, NativeUiLayout.Rect clip, float layer) {
        /**
         * The point must lie inside both the bounds and the clip rectangle.
         */
        boolean contains(final double x, final double y) {
            return bounds.intersect(clip).contains(x, y);
        }
    }
}
