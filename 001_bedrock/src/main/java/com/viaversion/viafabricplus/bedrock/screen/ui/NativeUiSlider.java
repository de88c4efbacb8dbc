/*
 * Works on the laid-out Box tree without changing it in place: apply rebuilds the tree with every
 * slider's thumb shifted to its value, and pointerFraction with stepIndex turns a pointer position
 * back into a fraction and then a step. Both directions read the axis from slider_direction and
 * find the thumb the same way, so a thumb placed by apply at fraction f is where pointerFraction
 * reads f for a pointer over the thumb's centre.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.List;

/**
 * Slider geometry: the thumb (the slider_box inside a slider) sits at the slider's value along its
 * direction, and a pointer position maps back to a fraction of the track.
 */
public final class NativeUiSlider {
    private NativeUiSlider() {
    }

    /**
     * Moves every slider's thumb to its value. A value with slider_steps above one is a step index,
     * otherwise a fraction from 0 to 1.
     */
    public static NativeUiLayout.Box apply(final NativeUiLayout.Box box) {
        NativeUiLayout.Box current = box;
        if (box.node().type().equals("slider")) {
            final NativeUiLayout.Box thumb = thumb(box);
            if (thumb != null) {
                final boolean vertical = vertical(box);
                // Room the thumb can move along the axis; a thumb larger than the track gives a
                // negative value, which the next line treats as 0 so the thumb stays at the start.
                final float travel = vertical ? box.bounds().height() - thumb.bounds().height() : box.bounds().width() - thumb.bounds().width();
                // With the slider at x 10, width 100, a thumb 20 wide and fraction 0.5, the target
                // is 10 + 80 * 0.5 = 50.
                final float target = (vertical ? box.bounds().y() : box.bounds().x()) + Math.max(0.0F, travel) * fraction(box.node());
                final float delta = target - (vertical ? thumb.bounds().y() : thumb.bounds().x());
                // Only the moving axis shifts, and replace swaps in the moved thumb wherever it
                // sits under the slider, matching by node identity.
                current = replace(box, thumb.node(), NativeUiLayout.translate(thumb, vertical ? 0.0F : delta, vertical ? delta : 0.0F));
            }
        }
        // Recursion runs on the rebuilt children, so sliders nested deeper are placed too and the
        // moved thumb is kept.
        final List<NativeUiLayout.Box> children = current.children().stream().map(NativeUiSlider::apply).toList();
        return new NativeUiLayout.Box(current.node(), current.bounds(), current.clip(), current.content(), current.scrollViewport(), current.layer(), children);
    }

    /**
     * The pointer's place along the slider, centred on the thumb and clamped to 0..1.
     */
    public static double pointerFraction(final NativeUiLayout.Box owner, final double x, final double y) {
        final boolean vertical = vertical(owner);
        final NativeUiLayout.Box thumb = thumb(owner);
        final float thumbLength = thumb == null ? 0.0F : vertical ? thumb.bounds().height() : thumb.bounds().width();
        final float length = vertical ? owner.bounds().height() : owner.bounds().width();
        final float travel = length - thumbLength;
        // Starting half a thumb in makes the pointer read the thumb's centre: at x 10, width 100
        // and a 20-wide thumb, start is 20 and span 80, so a pointer at 60 gives 0.5.
        final double start = (vertical ? owner.bounds().y() : owner.bounds().x()) + (travel > 0.0F ? thumbLength / 2.0F : 0.0F);
        // A thumb as long as the track falls back to the whole length; a zero-length track returns
        // 0.
        final double span = travel > 0.0F ? travel : length;
        if (span <= 0.0F) return 0.0D;
        return Math.clamp(((vertical ? y : x) - start) / span, 0.0D, 1.0D);
    }

    /**
     * The nearest of count evenly spaced steps: 0.5 of 5 steps is step 2.
     */
    public static int stepIndex(final float position, final int count) {
        if (count <= 1) return 0;
        // Rounds to the nearest step: 0.3 of 4 steps gives round(0.9) = 1.
        return Math.clamp(Math.round(position * (count - 1)), 0, count - 1);
    }

    private static float fraction(final NativeUiScene.Node slider) {
        final float value = slider.number("slider_value", 0.0F);
        final float steps = slider.number("slider_steps", 0.0F);
        // With 5 steps a value of 2 gives 2 / 4 = 0.5; with 0 or 1 steps the value is already the
        // fraction.
        return Math.clamp(steps > 1.0F ? value / (steps - 1.0F) : value, 0.0F, 1.0F);
    }

    private static boolean vertical(final NativeUiLayout.Box slider) {
        return slider.node().string("slider_direction", "horizontal").equals("vertical");
    }

    /**
     * The control named by slider_box_control, else the first slider_box below the slider.
     */
    private static NativeUiLayout.Box thumb(final NativeUiLayout.Box slider) {
        final NativeUiLayout.Box named = NativeUiScroll.descendant(slider, slider.node().string("slider_box_control", ""));
        return named != null ? named : first(slider);
    }

    /**
     * Depth-first and in child order, skipping the slider itself; null means no thumb, and apply
     * then leaves that slider as it was.
     */
    private static NativeUiLayout.Box first(final NativeUiLayout.Box box) {
        for (final NativeUiLayout.Box child : box.children()) {
            if (child.node().type().equals("slider_box")) return child;
            final NativeUiLayout.Box found = first(child);
            if (found != null) return found;
        }
        return null;
    }

    private static NativeUiLayout.Box replace(final NativeUiLayout.Box box, final NativeUiScene.Node target, final NativeUiLayout.Box replacement) {
        if (box.node() == target) return replacement;
        return new NativeUiLayout.Box(box.node(), box.bounds(), box.clip(), box.content(), box.scrollViewport(), box.layer(),
            box.children().stream().map(child -> replace(child, target, replacement)).toList());
    }
}
