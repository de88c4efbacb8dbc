/*
 * Turns the recipe-book toggles of a native cooking screen into furnace option changes. parse
 * recognises a toggle node by its toggle_name and gives a control of one kind, or null for any
 * other node. options then applies a change from that same toggle group to the current
 * FurnaceOptions, and snapshot builds the options the book shows for a cooking family.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiToggle;

import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.SetPlayerFurnaceOptionsPacketPayload_FurnaceType;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;

/**
 * A recipe-book preference toggle of a cooking screen: the tab toggles (navigation_tab), the
 * filtering toggle (toggle.enableFiltering) and the layout toggles (layout_toggle).
 */
record NativeCookingPreferenceControl(Kind kind) {
    static NativeCookingPreferenceControl parse(final NativeUiScene.Node node) {
        // Only nodes of type toggle qualify; a node without toggle_name falls back to the empty
        // string and so yields null.
        if (!node.type().equals("toggle")) return null;
        return switch (node.string("toggle_name", "")) {
            case "navigation_tab" -> new NativeCookingPreferenceControl(Kind.TAB);
            case "toggle.enableFiltering" -> new NativeCookingPreferenceControl(Kind.FILTER);
            case "layout_toggle" -> new NativeCookingPreferenceControl(Kind.LAYOUT);
            default -> null;
        };
    }

    /**
     * The options after the toggle change. Checking a tab or layout selects its index; the filter
     * follows its toggle. Unchecking a tab or layout changes nothing.
     */
    FurnaceOptions options(final FurnaceOptions current, final boolean forcedLayout, final NativeUiToggle.Change change) {
        // The change must come from this kind's group, compared by == with the symbol
        // NativeUiInput.symbol gives for the group name; a change from another group is rejected
        // rather than written into the wrong field.
        if (change.group() != NativeUiInput.symbol(this.kind.group)) throw new IllegalArgumentException("Mismatched native cooking preference group");
        return switch (this.kind) {
            // Example: checking the tab with index 2 gives options with leftTab 2 and the other
            // three fields unchanged; an uncheck returns current itself.
            case TAB -> change.checked() ? new FurnaceOptions(current.furnaceType(), change.index(), current.filtering(), current.layout()) : current;
            case FILTER -> new FurnaceOptions(current.furnaceType(), current.leftTab(), change.checked(), current.layout());
            case LAYOUT -> {
                // With a forced layout any layout change, even an uncheck, throws, so callers must
                // not pass layout toggles in that case.
                if (forcedLayout) throw new IllegalArgumentException("Forced native recipe-book layout cannot change");
                yield change.checked() ? new FurnaceOptions(current.furnaceType(), current.leftTab(), current.filtering(), change.index()) : current;
            }
        };
    }

    /**
     * The options the book shows now, with the layout it actually uses.
     */
    static FurnaceOptions snapshot(final CookingUi.Family family, final CookingUi.Book book) {
        final SetPlayerFurnaceOptionsPacketPayload_FurnaceType type = switch (family) {
            case FURNACE -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.Furnace;
            case BLAST_FURNACE -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.BlastFurnace;
            case SMOKER -> SetPlayerFurnaceOptionsPacketPayload_FurnaceType.Smoker;
        };
        // The furnace type is stored as the protocol enum's numeric value, and the layout is the
        // one the book actually uses rather than a stored preference.
        return new FurnaceOptions(type.getValue(), book.tab(), book.filtering(), book.effectiveLayout());
    }

    enum Kind {
        TAB("navigation_tab"),
        FILTER("toggle.enableFiltering"),
        LAYOUT("layout_toggle");

        /**
         * The toggle group this kind answers to; it equals the toggle_name that parse switches on.
         */
        private final String group;

        Kind(final String group) {
            this.group = group;
        }
    }
}
