/*
 * Holds the shared bound on UI texture sides and the check that both sides fall within it.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

/**
 * Size limits of UI textures, shared by the proxy and the client.
 */
public final class UiTextureLimits {

    public static final int MAX_DIMENSION = 4096;

    private UiTextureLimits() {
    }

    /**
     * Both sides must lie in 1..4096, so one texture holds at most 16777216 pixels.
     */
    public static boolean supportsDimensions(final int width, final int height) {
        // Zero or negative sides fail, as do sides above the bound, such as 0 by 16 or 4097 by 1.
        return width > 0 && height > 0 && width <= MAX_DIMENSION && height <= MAX_DIMENSION;
    }

}
