/*
 * Lays out a stack panel and a clipping scroll view on a 400 by 300 screen and checks the boxes
 * that result. The shared NONE metrics give every node a zero intrinsic size and, when
 * constrained, the given width with zero height, so sizes come only from the scene;
 * NativeUiFocusTest reuses them.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class NativeUiLayoutTest {

    static final NativeUiLayout.Metrics NONE = new NativeUiLayout.Metrics() {
        @Override
        public NativeUiLayout.Size intrinsic(final NativeUiScene.Node node) {
            return new NativeUiLayout.Size(0.0F, 0.0F);
        }

        @Override
        public NativeUiLayout.Size constrained(final NativeUiScene.Node node, final float width) {
            return new NativeUiLayout.Size(width, 0.0F);
        }
    };

    @Test
    void stackFillAnchorsAndClampedScroll() {
        final NativeUiScene scene = NativeUiScene.parse("""
            {"format": 1, "root": {"type": "screen", "children": [
              {"name": "column", "type": "stack_panel", "size": [100, 100], "anchor_from": "bottom_right", "anchor_to": "bottom_right", "children": [
                {"name": "top", "size": ["100%", 30]},
                {"name": "rest", "size": ["50%", "fill"]}]},
              {"name": "view", "type": "scroll_view", "size": [50, 40], "anchor_from": "top_left", "anchor_to": "top_left",
               "clips_children": true, "children": [{"name": "content", "size": [50, 100], "anchor_from": "top_left", "anchor_to": "top_left"}]}]}}""", Set.of());
        final NativeUiScene.Node view = scene.root().children().get(1);
        // The view is asked to scroll 500, more than its content allows.
        final NativeUiLayout.Box root = new NativeUiLayout(NONE, new NativeUiAnimations()).layout(scene.root(), 400, 300, Map.of(view, 500.0F));

        final NativeUiLayout.Box column = root.children().getFirst();
        // Anchored bottom right, the 100 by 100 column starts at 400 - 100 and 300 - 100.
        assertEquals(new NativeUiLayout.Rect(300.0F, 200.0F, 100.0F, 100.0F), column.bounds());
        // Below top's 30 rows, rest starts at y 230 and fills the remaining 70; it is half the
        // column wide, and x 325 leaves 25 on each side.
        assertEquals(new NativeUiLayout.Rect(325.0F, 230.0F, 50.0F, 70.0F), column.children().get(1).bounds());
        // The offset is clamped to content 100 minus viewport 40.
        final NativeUiLayout.Box content = root.children().get(1).children().getFirst();
        assertEquals(-60.0F, content.bounds().y());
        // Only the part inside the 50 by 40 viewport stays visible.
        assertEquals(new NativeUiLayout.Rect(0.0F, 0.0F, 50.0F, 40.0F), content.visibleBounds());
    }
}
