/*
 * Classifies button events aimed at the held-reset target into none, empty-source or complete
 * edges.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiInput;

/// Distinguishes an empty-source return from the cooking panel's held reset.
final class NativeCookingReset {
    static final String TARGET = "button.container_reset_held";

    /**
     * Private so the class is never instantiated and is used only through its static members.
     */
    private NativeCookingReset() {
    }

    /**
     * Events carry hashed target names, so the comparison is against the symbol of TARGET.
     */
    static boolean target(final int hash) {
        return hash == NativeUiInput.symbol(TARGET);
    }

    static Edge edge(final NativeUiInput.ButtonEvent event) {
        if (!target(event.target())) {
            return Edge.NONE;
        }
        // Phase 1 gives EMPTY_SOURCE whatever the previous phase was.
        if (event.phase() == 1) {
            return Edge.EMPTY_SOURCE;
        }
        // Phase 0 counts as COMPLETE only when the previous phase was not 1. For example, previous
        // 1 followed by phase 0 gives NONE.
        return event.phase() == 0 && event.previous() != 1
            ? Edge.COMPLETE
            : Edge.NONE;
    }

    enum Edge {
        NONE,
        EMPTY_SOURCE,
        COMPLETE
    }
}
