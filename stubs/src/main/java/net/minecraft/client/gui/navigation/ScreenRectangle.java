// Stand-in for the game's net.minecraft.client.gui.navigation.ScreenRectangle.
package net.minecraft.client.gui.navigation;

import org.joml.Matrix3x2fc;
import org.joml.Vector2f;

/** An integer rectangle in GUI units: left/top corner plus size. */
public class ScreenRectangle {
    private final int left;
    private final int top;
    private final int width;
    private final int height;

    public ScreenRectangle(final int left, final int top, final int width, final int height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    public int left() {
        return this.left;
    }

    public int top() {
        return this.top;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public int right() {
        return this.left + this.width;
    }

    public int bottom() {
        return this.top + this.height;
    }

    public boolean containsPoint(final int x, final int y) {
        return x >= this.left && x < this.right() && y >= this.top && y < this.bottom();
    }

    /** The overlap of both rectangles, or null when they do not overlap. */
    public ScreenRectangle intersection(final ScreenRectangle other) {
        final int left = Math.max(this.left, other.left);
        final int top = Math.max(this.top, other.top);
        final int right = Math.min(this.right(), other.right());
        final int bottom = Math.min(this.bottom(), other.bottom());
        return left < right && top < bottom ? new ScreenRectangle(left, top, right - left, bottom - top) : null;
    }

    /** The smallest rectangle holding this one after the transform. */
    public ScreenRectangle transformMaxBounds(final Matrix3x2fc transform) {
        final Vector2f corner = new Vector2f();
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        for (final int x : new int[]{this.left, this.right()}) {
            for (final int y : new int[]{this.top, this.bottom()}) {
                transform.transformPosition(x, y, corner);
                minX = Math.min(minX, corner.x);
                minY = Math.min(minY, corner.y);
                maxX = Math.max(maxX, corner.x);
                maxY = Math.max(maxY, corner.y);
            }
        }
        final int left = (int) Math.floor(minX);
        final int top = (int) Math.floor(minY);
        return new ScreenRectangle(left, top, (int) Math.ceil(maxX) - left, (int) Math.ceil(maxY) - top);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof final ScreenRectangle rectangle && rectangle.left == this.left && rectangle.top == this.top
            && rectangle.width == this.width && rectangle.height == this.height;
    }

    @Override
    public int hashCode() {
        return ((this.left * 31 + this.top) * 31 + this.width) * 31 + this.height;
    }

    @Override
    public String toString() {
        return "ScreenRectangle[" + this.left + ", " + this.top + ", " + this.width + ", " + this.height + "]";
    }
}
