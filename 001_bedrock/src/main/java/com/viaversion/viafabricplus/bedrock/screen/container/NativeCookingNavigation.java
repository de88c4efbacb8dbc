/*
 * Decides which UI nodes of a cooking screen can act as input hosts, and turns the four tab and
 * layout navigation buttons into new FurnaceOptions. mapped and host check a node's parsed input
 * mappings against the targets this screen handles, and mapped throws on mixes it cannot dispatch.
 * transition then computes the options produced by a navigation button event and whether the
 * screen must refresh. Targets are compared as symbols from NativeUiInput.symbol, so sets of names
 * are resolved to symbols before lookup.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.List;
import java.util.Set;

import net.draberia.viabedrock.api.resourcepack.ui.CookingNavigation;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

final class NativeCookingNavigation {
    /**
     * Names of the four navigation targets that supports checks.
     */
    static final Set<String> TARGETS = Set.of(
            "button.left_panel_tab_decrement",
            "button.left_panel_tab_increment",
            "button.layout_decrement",
            "button.layout_increment"
    );
    /**
     * Targets a host may map that get no action of their own here; mapped requires their mappings
     * to consume input.
     */
    static final Set<String> UNREGISTERED_TARGETS = Set.of(
            "button.clear_hotbar_or_drop",
            "button.clear_hotbar_or_remove_one",
            "button.clear_selected_recipe",
            "button.destroy_selection",
            "button.menu_clear",
            "button.shift_pane_focus"
    );
    /**
     * Resolved once when the class loads, so unregistered is a plain set lookup.
     */
    private static final Set<Integer> UNREGISTERED_SYMBOLS = Set.copyOf(
            UNREGISTERED_TARGETS.stream().map(NativeUiInput::symbol).toList()
    );

    private NativeCookingNavigation() {
    }

    static boolean unregistered(final int target) {
        return UNREGISTERED_SYMBOLS.contains(target);
    }

    /**
     * The same four targets as TARGETS, compared symbol by symbol.
     */
    static boolean supports(final int target) {
        return target == NativeUiInput.symbol("button.left_panel_tab_decrement")
                || target == NativeUiInput.symbol("button.left_panel_tab_increment")
                || target == NativeUiInput.symbol("button.layout_decrement")
                || target == NativeUiInput.symbol("button.layout_increment");
    }

    static boolean mapped(final NativeUiScene.Node node) {
        final List<NativeUiInput.Mapping> mappings = NativeUiInput.parse(node.properties()).mappings();
        // A navigation mapping that does not consume input would also reach inventory dispatch,
        // and that mix is rejected.
        if (mappings.stream().anyMatch(mapping -> supports(mapping.target()) && !mapping.consume())) {
            throw new IllegalArgumentException("Unsupported mixed native navigation and inventory dispatch");
        }
        // Reset, source-control and unregistered targets must consume their input as well.
        if (mappings.stream().anyMatch(mapping -> (unregistered(mapping.target())
                || NativeCookingReset.target(mapping.target())
                || NativeCookingSourceInput.controlTarget(mapping.target())) && !mapping.consume())) {
            throw new IllegalArgumentException("Unsupported nonconsuming native cooking controller mapping");
        }
        // True only when at least one mapping is a navigation button.
        return mappings.stream().anyMatch(mapping -> supports(mapping.target()));
    }

    static boolean host(final NativeUiScene.Node node) {
        // Only scroll nodes and nodes of type input_panel or screen can host.
        if (!node.scroll() && !Set.of("input_panel", "screen").contains(node.type())) return false;
        final NativeUiInput input = NativeUiInput.parse(node.properties());
        // A host needs no wildcard, no hover bindings and at least one mapping. A scroll host may
        // only map a consuming default-scope scrollbar_touch. VIEW-scope mappings must be view
        // targets the container input supports. Any other mapping must be one of the listed
        // cooking, inventory, help, drop or exit targets.
        return !input.options().wildcard()
                && input.hoverBindings().isEmpty()
                && !input.mappings().isEmpty()
                && input.mappings().stream().allMatch(mapping -> node.scroll()
                ? mapping.scope() == NativeUiInput.Scope.DEFAULT
                && mapping.consume()
                && mapping.target() == NativeUiInput.symbol("button.scrollbar_touch")
                : mapping.scope() == NativeUiInput.Scope.VIEW
                ? NativeContainerInput.supportsViewTarget(mapping.target())
                : supports(mapping.target())
                || NativeCookingSourceInput.controlTarget(mapping.target())
                || NativeCookingReset.target(mapping.target())
                || NativeCookingHold.returnTarget(mapping.target())
                || unregistered(mapping.target())
                || NativeInventorySourceState.navigation(mapping.target())
                || mapping.target() == NativeUiInput.symbol("button.help")
                || NativeContainerInput.cursorDropButton(mapping.target()) >= 0
                || NativeContainerInput.exitTarget(mapping.target()));
    }

    static Transition transition(
            final FurnaceOptions current,
            final CookingUi.Book book,
            final NativeUiInput.ButtonEvent event
    ) {
        if (!supports(event.target())) {
            throw new IllegalArgumentException("Unknown native cooking navigation action");
        }
        // Events that are not a transition leave the options unchanged and ask for no refresh.
        if (!event.transition()) {
            return new Transition(current, false);
        }
        if (event.target() == NativeUiInput.symbol("button.layout_increment")
                || event.target() == NativeUiInput.symbol("button.layout_decrement")) {
            final CookingNavigation.Direction direction =
                    event.target() == NativeUiInput.symbol("button.layout_increment")
                            ? CookingNavigation.Direction.NEXT
                            : CookingNavigation.Direction.PREVIOUS;
            // When the book forces a layout, the computed options are still returned, but refresh
            // is false.
            final int layout = CookingNavigation.layout(
                    book.forcedRecipeBookLayout(), current.layout(), direction);
            return new Transition(new FurnaceOptions(
                    current.furnaceType(), current.leftTab(), current.filtering(), layout),
                    !book.forcedRecipeBookLayout());
        }
        // Decrement moves one tab back; the only other supported target left here is increment, so
        // it moves forward.
        final int delta = event.target() == NativeUiInput.symbol("button.left_panel_tab_decrement") ? -1 : 1;
        final CookingNavigation.TabTransition next = CookingNavigation.moveTab(
                book.forcedRecipeBookLayout(), current.layout(), book.foodCount(),
                book.itemCount(), book.blockCount(), current.leftTab(), delta);
        // A tab move that needs no refresh keeps the current options object unchanged.
        return new Transition(next.refresh()
                ? new FurnaceOptions(current.furnaceType(), next.tab(), current.filtering(), current.layout())
                : current, next.refresh());
    }

    /**
     * Options to apply, plus whether the screen must be refreshed for them.
     */
    record Transition(FurnaceOptions options, boolean refresh) {
    }
}
