/*
 * Collects each PNG or TGA image of a persona piece as a decoded texture and pairs it with its
 * tint map when the piece also has one. Files of other types, and the tint maps themselves, get no
 * entry of their own. Entries follow the iteration order of the piece's file map, and one
 * unreadable image makes the whole read fail with IOException.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The textures of a persona piece, each with its tint map when the piece has one. A tint map is
 * the image of the same name ending in "_tint_map".
 */
final class BedrockPersonaSources {
    private static final List<String> EXTENSIONS = List.of(".png", ".tga");

    private BedrockPersonaSources() {
    }

    static List<Texture> read(final BedrockMarketplaceAssets.Pack piece) throws IOException {
        final List<Texture> textures = new ArrayList<>();
        for (final Map.Entry<String, byte[]> file : piece.files().entrySet()) {
            final String base = base(file.getKey());
            if (base == null || base.endsWith("_tint_map")) continue;
            byte[] tint = null;
            // The PNG tint map wins; for skin.png the lookups are skin_tint_map.png, then
            // skin_tint_map.tga.
            for (final String extension : EXTENSIONS) {
                if (tint == null) tint = piece.files().get(base + "_tint_map" + extension);
            }
            textures.add(new Texture(file.getKey(), BedrockParticleTexture.read(file.getValue()), tint == null ? null : BedrockParticleTexture.read(tint)));
        }
        return textures;
    }

    /**
     * Strips a known extension; null marks a file to skip.
     */
    private static String base(final String path) {
        for (final String extension : EXTENSIONS) {
            if (path.endsWith(extension)) return path.substring(0, path.length() - extension.length());
        }
        return null;
    }

    record Texture(String path, BufferedImage image, BufferedImage tintMap) {
    }
}
