// Stand-in for the game's net.minecraft.client.renderer.texture.OverlayTexture.
package net.minecraft.client.renderer.texture;

/** Packs the hurt-flash overlay coordinates drawn over entities. */
public final class OverlayTexture {
    public static final int NO_OVERLAY = pack(0, 10);

    private OverlayTexture() {
    }

    public static int pack(final int u, final int v) {
        return u | v << 16;
    }

    /** The overlay for an entity: red-tinted rows while hurt. */
    public static int pack(final float whiteOverlay, final boolean hurt) {
        return pack((int) (whiteOverlay * 15.0F), hurt ? 3 : 10);
    }
}
