/*
 * Derives scrollbar geometry for a scrollable layout box and maps pointer positions back to scroll
 * offsets. The view node names its track and thumb boxes, and model finds them with descendant and
 * picks the axis with horizontal. It then computes the thumb's length and position from content,
 * viewport and offset. The returned Model serves hit testing and dragging.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonArray;

public final class NativeUiScroll {
    private NativeUiScroll() {
    }

    /**
     * When a thumb exists, its draggable property decides the axis; otherwise the view's
     * scroll_direction does, and both default to vertical.
     */
    public static boolean horizontal(final NativeUiLayout.Box view) {
        final NativeUiLayout.Box thumb = descendant(view, view.node().string("scrollbar_box", ""));
        return thumb != null
            ? thumb.node().string("draggable", "vertical").equals("horizontal")
            : view.node().string("scroll_direction", "vertical").equals("horizontal");
    }

    /**
     * Content overflow along the scroll axis, never negative; for example, content height 200 in a
     * viewport 50 high gives 150.
     */
    public static float maximum(final NativeUiLayout.Box view) {
        return Math.max(0.0F, horizontal(view)
            ? view.content().width() - view.scrollViewport().width()
            : view.content().height() - view.scrollViewport().height());
    }

    public static Model model(final NativeUiLayout.Box view, final float offset) {
        final NativeUiLayout.Box track = descendant(view, view.node().string("scrollbar_track", ""));
        final NativeUiLayout.Box thumb = descendant(view, view.node().string("scrollbar_box", ""));
        // Without both a named track and a named thumb there is no scrollbar, so there is no
        // model.
        if (track == null || thumb == null) return null;
        final boolean horizontal = horizontal(view);
        final float maximum = maximum(view);
        final float content = horizontal ? view.content().width() : view.content().height();
        final float viewport = horizontal ? view.scrollViewport().width() : view.scrollViewport().height();
        final float length = horizontal ? track.bounds().width() : track.bounds().height();
        final int axis = horizontal ? 0 : 1;
        // min_size holds one entry per axis, index 0 for width and 1 for height, resolved against
        // the track length.
        final JsonArray minimum = thumb.node().properties().getAsJsonArray("min_size");
        final float minimumLength = minimum != null && minimum.size() == 2
            ? NativeUiLayout.dimension(minimum.get(axis), length, 0.0F, 0.0F)
            : 0.0F;
        // The thumb length is the visible fraction of the track, clamped between the minimum size
        // and the track length. For example, track 100, viewport 50 and content 200 give 25. Empty
        // content fills the whole track.
        final float extent = Math.clamp(
            content > 0.0F ? length * Math.min(1.0F, viewport / content) : length,
            Math.clamp(minimumLength, 0.0F, length),
            length
        );
        // The offset maps linearly onto the free part of the track: with maximum 150 and offset
        // 75, a thumb 25 long on a track of 100 sits at 75 * 0.5 = 37.5. Without overflow, the
        // thumb stays at the start.
        final float position = maximum > 0.0F ? (length - extent) * Math.clamp(offset, 0.0F, maximum) / maximum : 0.0F;
        final NativeUiLayout.Rect bounds = horizontal
            ? new NativeUiLayout.Rect(track.bounds().x() + position, thumb.bounds().y(), extent, thumb.bounds().height())
            : new NativeUiLayout.Rect(thumb.bounds().x(), track.bounds().y() + position, thumb.bounds().width(), extent);
        // The cross-axis position and size come from the thumb box itself; the clip is the area
        // where both track and thumb are visible.
        return new Model(thumb, track.bounds(), bounds, track.clip().intersect(thumb.clip()), maximum, Math.clamp(offset, 0.0F, maximum), horizontal);
    }

    public static NativeUiLayout.Box descendant(final NativeUiLayout.Box box, final String name) {
        return descendant(box, name, box.node().scroll());
    }

    /**
     * Depth-first search that returns the first child, in child order, whose name matches. When
     * the starting box is a scroll container, nested scroll boxes can still match by name but are
     * not searched into, so a nested scroller's own scrollbar parts are not picked up.
     */
    private static NativeUiLayout.Box descendant(final NativeUiLayout.Box box, final String name, final boolean scrollOwner) {
        if (name.isEmpty()) return null;
        for (final NativeUiLayout.Box child : box.children()) {
            if (child.node().name().equals(name)) return child;
            if (scrollOwner && child.node().scroll()) continue;
            final NativeUiLayout.Box found = descendant(child, name, scrollOwner);
            if (found != null) return found;
        }
        return null;
    }

    public record Model(
        NativeUiLayout.Box originalThumb,
        NativeUiLayout.Rect track,
        NativeUiLayout.Rect thumb,
        NativeUiLayout.Rect clip,
        float maximum,
        float offset,
        boolean horizontal
    ) {
        /**
         * Hit tests count only the visible, clipped part of the track or thumb.
         */
        public boolean containsTrack(final double x, final double y) {
            return track.intersect(clip).contains(x, y);
        }

        public boolean containsThumb(final double x, final double y) {
            return thumb.intersect(clip).contains(x, y);
        }

        public float pointer(final double x, final double y) {
            return (float) (horizontal ? x : y);
        }

        public float start() {
            return horizontal ? thumb.x() : thumb.y();
        }

        public float extent() {
            return horizontal ? thumb.width() : thumb.height();
        }

        /**
         * Reverses the thumb placement in model; grab is the pointer's distance from the thumb
         * start when dragging began. For example, with a track at 0 of length 100 and a thumb of
         * 25, pointer 50 with grab 10 gives (50 - 10) / 75, about 0.53, times maximum.
         */
        public float offsetAt(final float pointer, final float grab) {
            final float travel = horizontal ? track.width() - thumb.width() : track.height() - thumb.height();
            final float start = horizontal ? track.x() : track.y();
            return travel > 0.0F ? Math.clamp((pointer - start - grab) / travel, 0.0F, 1.0F) * maximum : 0.0F;
        }
    }
}
