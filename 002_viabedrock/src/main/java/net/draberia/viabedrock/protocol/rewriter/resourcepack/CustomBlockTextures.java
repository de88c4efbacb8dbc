/*
 * Resolves Bedrock terrain texture names to images from the pack stack and caches a transparency
 * analysis per image, so callers can ask whether a texture has opaque or visible pixels without
 * rescanning it. Both caches last as long as the instance.
 */
package net.draberia.viabedrock.protocol.rewriter.resourcepack;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public final class CustomBlockTextures {

    private final ResourcePackStorage storage;
    private final Map<String, Content.LazyImage> images = new HashMap<>();
    private final Map<Content.LazyImage, Transparency> transparency = new IdentityHashMap<>();

    public CustomBlockTextures(final ResourcePackStorage storage) {
        this.storage = storage;
    }

    /**
     * The name maps through the terrain texture table to a path; path lookups are cached including
     * misses, since containsKey tells a stored null from an absent key.
     */
    public Content.LazyImage get(final String texture) {
        final String path = this.storage.getTextures().terrainTextures().get(texture);
        if (path == null) return null;
        if (!this.images.containsKey(path)) this.images.put(path, this.find(path));
        return this.images.get(path);
    }

    public boolean hasOpaquePixels(final Content.LazyImage texture) {
        return texture != null && this.transparency.computeIfAbsent(texture, CustomBlockTextures::analyze).opaque();
    }

    public boolean hasVisiblePixels(final Content.LazyImage texture, final String method) {
        // Absent textures and the opaque method count as visible; an unreadable image also counts
        // as visible through maximumAlpha -1.
        if (texture == null) return true;
        if (method.equals("opaque")) return true;
        final Transparency analysis = this.transparency.computeIfAbsent(texture, CustomBlockTextures::analyze);
        return analysis.visible(method);
    }

    private Content.LazyImage find(final String path) {
        // Top pack first, so a higher pack's image overrides a lower one's.
        for (ResourcePack pack : this.storage.getPackStackTopToBottom()) {
            final Content.LazyImage image = pack.content().getShortnameImage(path);
            if (image != null) return image;
        }
        return null;
    }

    static Transparency analyze(final Content.LazyImage texture) {
        final BufferedImage image;
        try {
            image = texture.getImage();
        } catch (RuntimeException e) {
            return new Transparency(false, -1);
        }
        if (image == null) return new Transparency(false, -1);
        if (!image.getColorModel().hasAlpha()) return new Transparency(true, 255);

        boolean opaque = true;
        int maximumAlpha = 0;
        final int[] row = new int[image.getWidth()];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(0, y, row.length, 1, row, 0, row.length);
            for (int pixel : row) {
                final int alpha = pixel >>> 24;
                opaque &= alpha == 255;
                maximumAlpha = Math.max(maximumAlpha, alpha);
            }
            // Once a non-opaque pixel and a full-alpha pixel have both been seen, neither result
            // can change, so the scan stops.
            if (!opaque && maximumAlpha == 255) break;
        }
        return new Transparency(opaque, maximumAlpha);
    }

    record Transparency(boolean opaque, int maximumAlpha) {
        boolean visible(final String method) {
            // -1 marks an unreadable image; otherwise alpha_test methods need some pixel with
            // alpha of at least 128, and other methods need any alpha above 0.
            return this.maximumAlpha == -1 || this.maximumAlpha >= (method.startsWith("alpha_test") ? 128 : 1);
        }
    }

}
