/*
 * Checks that moving focus right from a box inside a focus container whose rightward navigation
 * mode is contained stays in that container. The scene is parsed, laid out on a 400 by 300 screen
 * and collected into focus targets, and the move is expected to return the same inside box, even
 * though a focusable box lies 200 units to the right.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertSame;

class NativeUiFocusTest {

    @Test
    void containedContainerKeepsFocusFromATargetOutsideAnyContainer() {
        final NativeUiScene scene = NativeUiScene.parse("""
            {"format": 1, "root": {"type": "screen", "children": [
              {"name": "box", "size": [100, 100], "anchor_from": "top_left", "anchor_to": "top_left",
               "focus_container": true, "focus_navigation_mode_right": "contained", "children": [
                {"name": "inside", "size": [20, 20], "anchor_from": "top_left", "anchor_to": "top_left", "focus_enabled": true}]},
              {"name": "outside", "size": [20, 20], "offset": [200, 0], "anchor_from": "top_left", "anchor_to": "top_left", "focus_enabled": true}]}}""", Set.of());
        final NativeUiLayout.Box root = new NativeUiLayout(NativeUiLayoutTest.NONE, new NativeUiAnimations()).layout(scene.root(), 400, 300, Map.of());
        // The predicate accepts every node, so both inside and outside are candidate targets.
        final List<NativeUiFocus.Target> targets = NativeUiFocus.targets(root, node -> true);
        final NativeUiScene.Node inside = scene.root().children().getFirst().children().getFirst();

        final NativeUiFocus.Target next = NativeUiFocus.next(targets, inside, NativeUiFocus.Direction.RIGHT, 400, 300, new NativeUiFocus.History());
        assertSame(inside, next.box().node());
    }
}
