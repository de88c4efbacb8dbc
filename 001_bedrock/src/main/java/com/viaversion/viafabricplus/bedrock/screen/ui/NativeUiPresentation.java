/*
 * Works out which parts of a native UI tree are shown and the order they are drawn in.
 * updateStateControls walks the scene tree and rewrites "visible" on the children that toggles,
 * sliders and slider boxes name as state controls, so only the child for the current checked,
 * locked, hovered or selected state stays shown. It returns whether any node changed. draws walks
 * the laid-out box tree, multiplies opacity down the levels, skips hidden, ignored and unselected
 * state children, and returns entries sorted by layer. hoverText then picks a hover-text renderer
 * from that list.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

public final class NativeUiPresentation {
    /**
     * Property keys whose string values name the child that stands for each state of a slider,
     * toggle or slider box.
     */
    private static final List<String> SLIDER_STATES = List.of("default_control", "hover_control");
    private static final List<String> TOGGLE_STATES = List.of(
        "checked_control", "unchecked_control",
        "checked_hover_control", "unchecked_hover_control",
        "checked_locked_control", "unchecked_locked_control",
        "checked_locked_hover_control", "unchecked_locked_hover_control"
    );
    private static final List<String> THUMB_STATES = List.of(
        "default_control", "hover_control", "locked_control", "indent_control"
    );

    private NativeUiPresentation() {
    }

    /**
     * Starts at the root as visible and enabled, outside any state branch and with no forced
     * state.
     */
    public static boolean updateStateControls(NativeUiScene.Node root, Predicate<NativeUiScene.Node> hovered, Predicate<NativeUiScene.Node> selected) {
        return updateStateControls(root, true, true, false, null, hovered, selected);
    }

    /**
     * stateBranch is true once this node or an ancestor was named as a state child. activeState is
     * non-null only for a direct state child and tells whether it is the selected one. Returns
     * true when any "visible" property in the subtree was rewritten.
     */
    private static boolean updateStateControls(
        NativeUiScene.Node node, boolean inheritedVisible, boolean inheritedEnabled, boolean stateBranch, Boolean activeState,
        Predicate<NativeUiScene.Node> hovered, Predicate<NativeUiScene.Node> selected
    ) {
        // An explicit state selection wins over the authored visible_when_active default.
        boolean ownVisible = activeState != null
            ? activeState
            : stateBranch ? node.flag("visible_when_active", node.flag("visible", true)) : node.flag("visible", true);
        boolean visible = inheritedVisible && ownVisible && !node.flag("ignored", false);
        boolean changed = false;
        // Only nodes inside a state branch are rewritten. The authored value is saved once in
        // visible_when_active before the first overwrite, so later passes start from it and not
        // from their own output. For example, an unselected state child authored visible=true gets
        // visible_when_active=true and visible=false.
        if (stateBranch && node.flag("visible", true) != visible) {
            if (!node.properties().has("visible_when_active")) {
                node.properties().addProperty("visible_when_active", node.flag("visible", true));
            }
            node.properties().addProperty("visible", visible);
            changed = true;
        }

        boolean enabled = inheritedEnabled && node.flag("enabled", true);
        List<String> states = switch (node.type()) {
            case "toggle" -> TOGGLE_STATES;
            case "slider" -> SLIDER_STATES;
            case "slider_box" -> THUMB_STATES;
            default -> List.of();
        };
        String selectedName = "";
        if (!states.isEmpty()) {
            // Builds the property for the current state. For example, a checked, disabled, hovered
            // toggle asks for "checked_locked_hover_control". A slider box checks locked first,
            // then selected (indent), then hover.
            String selectedProperty = node.type().equals("toggle")
                ? (node.flag("toggle_state", false) ? "checked" : "unchecked") + (enabled ? "" : "_locked") + (hovered.test(node) ? "_hover" : "") + "_control"
                : node.type().equals("slider_box")
                    ? !enabled ? "locked_control" : selected.test(node) ? "indent_control" : hovered.test(node) ? "hover_control" : "default_control"
                    : hovered.test(node) ? "hover_control" : "default_control";
            String requestedName = node.string(selectedProperty, "");
            // A toggle missing the exact variant falls back to plain checked_control or
            // unchecked_control. Sliders have no fallback, so an empty name leaves all their named
            // state children inactive.
            selectedName = requestedName.isEmpty() && node.type().equals("toggle")
                ? node.string((node.flag("toggle_state", false) ? "checked" : "unchecked") + "_control", "")
                : requestedName;
        }
        // A child is a state child when one of this node's state properties names it. Other
        // children keep active null and only inherit stateBranch.
        for (NativeUiScene.Node child : node.children()) {
            Boolean active = null;
            for (String state : states) {
                String name = node.string(state, "");
                if (!name.isEmpty() && name.equals(child.name())) {
                    active = name.equals(selectedName);
                    break;
                }
            }
            // `|=` keeps recursing into every child after the first change.
            changed |= updateStateControls(child, visible, enabled, stateBranch || active != null, active, hovered, selected);
        }
        return changed;
    }

    public static List<Draw> draws(NativeUiLayout.Box root, Predicate<NativeUiLayout.Box> hovered) {
        // By default both current and potential opacity come from the node's alpha property.
        return draws(root, hovered, node -> new Opacity(node.number("alpha", 1), node.number("alpha", 1)));
    }

    public static List<Draw> draws(
        NativeUiLayout.Box root, Predicate<NativeUiLayout.Box> hovered,
        Function<NativeUiScene.Node, Opacity> opacity
    ) {
        return draws(root, hovered, opacity, node -> false);
    }

    /**
     * The hidden set is identity-based, so distinct nodes with equal contents are never confused.
     */
    public static List<Draw> draws(
        NativeUiLayout.Box root, Predicate<NativeUiLayout.Box> hovered,
        Function<NativeUiScene.Node, Opacity> opacity, Predicate<NativeUiScene.Node> retainedButtons
    ) {
        List<Draw> result = new ArrayList<>();
        collect(
            root, new Opacity(1, 1), true, hovered, opacity, retainedButtons,
            Collections.newSetFromMap(new IdentityHashMap<>()), result
        );
        // List.sort is stable, so boxes on the same layer keep tree order.
        result.sort(Comparator.comparingDouble((Draw draw) -> draw.box().layer()));
        return result;
    }

    /**
     * The hidden set is shared by the whole walk. A node added while visiting an ancestor is
     * skipped when the walk reaches it later.
     */
    private static void collect(
        NativeUiLayout.Box box, Opacity inheritedAlpha, boolean inheritedEnabled,
        Predicate<NativeUiLayout.Box> hovered, Function<NativeUiScene.Node, Opacity> opacity,
        Predicate<NativeUiScene.Node> retainedButtons, Set<NativeUiScene.Node> hidden, List<Draw> result
    ) {
        NativeUiScene.Node node = box.node();
        if (hidden.contains(node) || !node.flag("visible", true) || node.flag("ignored", false)) {
            return;
        }
        // A scroll view with nothing to scroll hides its scrollbar: the combined panel if one is
        // named, otherwise the track and box separately. scrollbar_always_visible keeps them.
        if (node.scroll() && !node.flag("scrollbar_always_visible", false) && NativeUiScroll.maximum(box) == 0.0F) {
            NativeUiLayout.Box panel = NativeUiScroll.descendant(box, node.string("scroll_box_and_track_panel", ""));
            if (panel != null) {
                hidden.add(panel.node());
            } else {
                for (String property : List.of("scrollbar_track", "scrollbar_box")) {
                    NativeUiLayout.Box control = NativeUiScroll.descendant(box, node.string(property, ""));
                    if (control != null) {
                        hidden.add(control.node());
                    }
                }
            }
        }
        Opacity local = opacity.apply(node);
        // Local values are clamped before multiplying. For example, inherited 0.5 times local 2.0
        // (clamped to 1.0) gives 0.5.
        Opacity alpha = new Opacity(
            inheritedAlpha.current * Math.clamp(local.current, 0.0F, 1.0F),
            inheritedAlpha.potential * Math.clamp(local.potential, 0.0F, 1.0F)
        );
        boolean enabled = inheritedEnabled && node.flag("enabled", true);
        // An entry is kept while its potential is above zero, even when its current alpha is 0.
        if (alpha.potential > 0.0F) {
            result.add(new Draw(box, alpha.current, alpha.potential, enabled));
        }
        // Without propagate_alpha, children receive this node's inherited opacity, not its own.
        Opacity childAlpha = node.flag("propagate_alpha", false) ? alpha : inheritedAlpha;
        // With zero potential nothing below can draw, so the subtree is cut off.
        if (childAlpha.potential == 0.0F || box.children().isEmpty()) {
            return;
        }
        boolean isHovered = node.interactive() && hovered.test(box);
        Set<String> excluded = new HashSet<>();
        // The button states apply to every node except sliders, slider boxes and retained buttons.
        // They pick locked, hover or default, and the unpicked children are excluded by name
        // below.
        if (!node.type().equals("slider") && !node.type().equals("slider_box") && !retainedButtons.test(node)) {
            select(
                node, excluded,
                !enabled ? "locked_control" : isHovered ? "hover_control" : "default_control",
                "default_control",
                "default_control", "hover_control", "pressed_control", "locked_control"
            );
        }
        if (node.type().equals("toggle")) {
            String state = node.flag("toggle_state", false) ? "checked" : "unchecked";
            select(
                node, excluded,
                state + (enabled ? "" : "_locked") + (isHovered ? "_hover" : "") + "_control", state + "_control",
                "checked_control", "unchecked_control",
                "checked_hover_control", "unchecked_hover_control",
                "checked_locked_control", "unchecked_locked_control",
                "checked_locked_hover_control", "unchecked_locked_hover_control"
            );
        }
        // Background and progress each pick their hover or plain child separately.
        if (node.type().equals("slider")) {
            select(node, excluded, isHovered ? "background_hover_control" : "background_control", "background_control", "background_control", "background_hover_control");
            select(node, excluded, isHovered ? "progress_hover_control" : "progress_control", "progress_control", "progress_control", "progress_hover_control");
        }
        // The text and placeholder controls of an edit box that has input go into the hidden set,
        // so the walk skips them.
        if (node.type().equals("edit_box") && node.properties().has("input")) {
            for (String property : List.of("text_control", "place_holder_control")) {
                NativeUiLayout.Box control = editBoxControl(box, property);
                if (control != null) {
                    hidden.add(control.node());
                }
            }
        }
        for (NativeUiLayout.Box child : box.children()) {
            if (!excluded.contains(child.node().name())) {
                collect(child, childAlpha, enabled, hovered, opacity, retainedButtons, hidden, result);
            }
        }
    }

    /**
     * Returns the last match in list order, which after draws' sort is on the highest layer, or
     * null when none match.
     */
    public static NativeUiScene.Node hoverText(List<Draw> draws) {
        NativeUiScene.Node result = null;
        for (Draw draw : draws) {
            NativeUiScene.Node node = draw.box().node();
            if (draw.enabled() && draw.alpha() > 0.0F
                && node.type().equals("custom")
                && node.string("renderer", "").equals("hover_text_renderer")
                && !node.string("hover_text", "").isEmpty()) {
                result = node;
            }
        }
        return result;
    }

    public static NativeUiLayout.Box editBoxControl(NativeUiLayout.Box editBox, String property) {
        return NativeUiScroll.descendant(editBox, editBox.node().string(property, ""));
    }

    /**
     * Uses selectedProperty's value, or fallbackProperty's when that is empty. Every other
     * non-empty state name is excluded. If both are empty, all named state children are excluded.
     */
    private static void select(NativeUiScene.Node node, Set<String> excluded, String selectedProperty, String fallbackProperty, String... states) {
        String selected = node.string(selectedProperty, "");
        if (selected.isEmpty()) {
            selected = node.string(fallbackProperty, "");
        }
        for (String state : states) {
            String name = node.string(state, "");
            if (!name.isEmpty() && !name.equals(selected)) {
                excluded.add(name);
            }
        }
    }

    /**
     * Both values are multiplied level by level down the tree.
     */
    public record Opacity(float current, float potential) {
    }

    public record Draw(NativeUiLayout.Box box, float alpha, float potential, boolean enabled) {
    }
}
