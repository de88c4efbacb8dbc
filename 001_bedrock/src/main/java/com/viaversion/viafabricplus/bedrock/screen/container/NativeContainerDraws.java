/*
 * Caches the draw list for a native container screen and rebuilds it only when its inputs change.
 * Each update compares the layout root and focused node by identity, and the pointer position,
 * input visual revision and animation opacity revision by value, against the last call. On any
 * difference NativeUiPresentation builds a new list, and these values become the next comparison
 * key.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiAnimations;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiLayout;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiPresentation;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScene;

import java.util.List;

final class NativeContainerDraws {

    private NativeUiLayout.Box root;
    private double pointerX;
    private double pointerY;
    private long inputRevision;
    private long opacityRevision;
    private NativeUiScene.Node focused;
    private List<NativeUiPresentation.Draw> draws = List.of();

    List<NativeUiPresentation.Draw> update(
            final NativeUiLayout.Box root,
            final double pointerX,
            final double pointerY,
            final NativeUiAnimations animations,
            final NativeContainerInput input,
            final long now) {
        final long inputRevision = input.visualRevision();
        final NativeUiScene.Node focused = input.focusedForDrawing();
        if (this.root != root
                || this.pointerX != pointerX
                || this.pointerY != pointerY
                || this.inputRevision != inputRevision
                || this.focused != focused
                || this.opacityRevision != animations.opacityRevision()) {
            this.draws = NativeUiPresentation.draws(
                    root,
                    box -> focused != null
                            ? box.node() == focused
                            : box.visibleBounds().contains(pointerX, pointerY),
                    node -> animations.opacityAt(node, now),
                    input::hasButtonState);
            this.root = root;
            this.pointerX = pointerX;
            this.pointerY = pointerY;
            this.inputRevision = inputRevision;
            this.focused = focused;
            this.opacityRevision = animations.opacityRevision();
        }
        return this.draws;
    }
}
