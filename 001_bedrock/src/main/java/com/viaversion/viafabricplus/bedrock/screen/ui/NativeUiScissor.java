/*
 * Represents a clip region for native UI drawing in window pixels and connects it to the Java GUI
 * scissor stack. enable scales native bounds to pixels and narrows them by the current parent
 * scissor and by the window. It then pushes a GUI-unit rectangle that carries the exact pixel
 * clip. from later recovers that clip, so nested clips intersect in pixels rather than in rounded
 * GUI units.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.Window;
import com.viaversion.viafabricplus.bedrock.injection.access.IBedrockGuiScissor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.navigation.ScreenRectangle;

public final class NativeUiScissor {
    /**
     * Unrounded bounds, kept so intersect works on the float values instead of on the truncated
     * pixels.
     */
    private final NativeUiLayout.Rect bounds;
    private final ScreenRectangle pixels;

    public NativeUiScissor(final NativeUiLayout.Rect bounds) {
        this.bounds = bounds;
        // The int cast truncates coordinates, and a negative width or height is stored as zero.
        pixels = new ScreenRectangle((int) bounds.x(), (int) bounds.y(), Math.max(0, (int) bounds.width()), Math.max(0, (int) bounds.height()));
    }

    /**
     * Multiplies every edge by scale; for example, a native rect (10, 5, 20, 8) at scale 3 becomes
     * (30, 15, 60, 24).
     */
    public static NativeUiScissor scaled(final NativeUiLayout.Rect bounds, final int scale) {
        return new NativeUiScissor(new NativeUiLayout.Rect(
            bounds.x() * scale,
            bounds.y() * scale,
            bounds.width() * scale,
            bounds.height() * scale
        ));
    }

    public NativeUiScissor intersect(final NativeUiScissor other) {
        return new NativeUiScissor(bounds.intersect(other.bounds));
    }

    public ScreenRectangle pixels() {
        return pixels;
    }

    public ScreenRectangle windowPixels(final int windowWidth, final int windowHeight) {
        // Clamps each edge into the window, with right and bottom kept no lower than left and top,
        // so width and height never go negative.
        final int left = Math.clamp(pixels.left(), 0, windowWidth);
        final int top = Math.clamp(pixels.top(), 0, windowHeight);
        final int right = Math.clamp(pixels.right(), left, windowWidth);
        final int bottom = Math.clamp(pixels.bottom(), top, windowHeight);
        return new ScreenRectangle(left, top, right - left, bottom - top);
    }

    /**
     * Converts pixels to GUI units that cover the whole pixel area: left and top round down, right
     * and bottom round up. For example, pixels 5..11 at scale 2 give left 2 and width ceil(11 / 2)
     * - 2 = 4. A zero-sized clip stays zero-sized, so rounding cannot widen it into a visible
     * strip.
     */
    public ScreenRectangle guiBounds(final int javaScale) {
        final int left = Math.floorDiv(pixels.left(), javaScale);
        final int top = Math.floorDiv(pixels.top(), javaScale);
        if (pixels.width() == 0 || pixels.height() == 0) {
            return new ScreenRectangle(left, top, 0, 0);
        }
        return new ScreenRectangle(
            left,
            top,
            Math.ceilDiv(pixels.right(), javaScale) - left,
            Math.ceilDiv(pixels.bottom(), javaScale) - top
        );
    }

    /**
     * Null-aware comparison by pixel rectangle: two nulls are equal, and a single null is not.
     */
    public static boolean samePixels(final NativeUiScissor first, final NativeUiScissor second) {
        return first == second || first != null && second != null && first.pixels.equals(second.pixels);
    }

    /**
     * Returns the native clip that enable attached to a GUI rectangle, or null for a null
     * rectangle; enable falls back to scaling the GUI rectangle when no clip comes back.
     */
    public static NativeUiScissor from(final ScreenRectangle rectangle) {
        return rectangle == null ? null : ((IBedrockGuiScissor) rectangle).stackanvil$scissor();
    }

    public static void enable(final GuiGraphicsExtractor graphics, final NativeUiLayout.Rect bounds) {
        final Window window = Minecraft.getInstance().getWindow();
        final int javaScale = window.getGuiScale();
        final NativeUiViewport viewport = graphics instanceof NativeUiGraphics nativeGraphics
            ? nativeGraphics.viewport()
            : NativeUiViewport.current();
        // Native units become window pixels through the viewport's integer scale.
        NativeUiScissor clip = scaled(bounds, viewport.scale());
        final GuiGraphicsExtractor.ScissorStack stack = graphics.scissorStack;
        final ScreenRectangle parent = stack.peek();
        // Without a parent, only the window bound applies. A parent that carries a native clip
        // supplies its exact pixels, and any other parent is scaled from GUI units by the Java GUI
        // scale.
        if (parent != null) {
            final NativeUiScissor nativeParent = from(parent);
            clip = clip.intersect(nativeParent != null
                ? nativeParent
                : scaled(new NativeUiLayout.Rect(parent.left(), parent.top(), parent.width(), parent.height()), javaScale));
        }
        // Keeps the clip inside the window's framebuffer size.
        clip = clip.intersect(new NativeUiScissor(new NativeUiLayout.Rect(0.0F, 0.0F, window.getWidth(), window.getHeight())));
        final ScreenRectangle rectangle = clip.guiBounds(javaScale);
        ((IBedrockGuiScissor) rectangle).stackanvil$scissor(clip);
        // Appends to the underlying deque directly, so the top entry is exactly the rectangle that
        // holds the attached clip.
        stack.stack.addLast(rectangle);
    }
}
