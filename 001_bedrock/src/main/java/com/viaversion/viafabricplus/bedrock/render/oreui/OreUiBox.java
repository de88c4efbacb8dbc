package com.viaversion.viafabricplus.bedrock.render.oreui;

/**
 * Coordinates must be finite. Width and height may be negative, e.g. when content() subtracts
 * insets larger than the box.
 */
public record OreUiBox(float x, float y, float width, float height) {
    /**
     * Edge insets; border and padding are stored separately, while the content
     * box uses their sum.
     */
    public record Insets(float left, float right, float top, float bottom) {
        public static final Insets NONE = new Insets(0F, 0F, 0F, 0F);
    }

    public OreUiBox {
        if (!Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(width) || !Float.isFinite(height)) {
            throw new IllegalArgumentException("Invalid OreUI box");
        }
    }

    /**
     * Returns the content box inside the border and padding, optionally
     * snapped to whole pixels.
     */
    public OreUiBox content(Insets border, Insets padding, boolean snap) {
        OreUiBox content = new OreUiBox(
            this.x + border.left + padding.left,
            this.y + border.top + padding.top,
            this.width - (border.left + border.right + padding.left + padding.right),
            this.height - (border.top + border.bottom + padding.top + padding.bottom));
        return snap ? content.snapped() : content;
    }

    /** Nearest-pixel alignment: rounds the edges independently. */
    public OreUiBox snapped() {
        // Snapped edges depend only on the fraction of the origin. E.g. x = 10.3 and width = 4.4
        // give left = 0.3 and width round(4.7) - round(0.3) = 5, from 10 to 15.
        float left = this.x - truncate(this.x);
        float top = this.y - truncate(this.y);
        return new OreUiBox(
            round(this.x), round(this.y), round(left + this.width) - round(left),
            round(top + this.height) - round(top));
    }

    private static float round(float value) {
        // Rounds half away from zero: 2.5 becomes 3 and -2.5 becomes -3.
        return truncate(value + Math.copySign(.5F, value));
    }

    private static int truncate(float value) {
        // Values outside int range map to Integer.MIN_VALUE. NaN casts to 0.
        return value >= 2_147_483_648F || value < -2_147_483_648F ? Integer.MIN_VALUE : (int) value;
    }
}
