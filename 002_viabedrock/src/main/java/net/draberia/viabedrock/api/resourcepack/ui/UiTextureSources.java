/*
 * Resolves requests under `textures/server_ui/` to encoded image bytes from a stack of layers,
 * where the built-in textures are the bottom layer. In the normal mode, images are looked up by
 * the SHA-256 hex of their extension-less path. Each result is converted on demand and cached,
 * including misses. If the layers admit more than 16,384 names, every layer is instead normalized
 * and merged in advance, and lookups use that eager map by path.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Resolves server UI textures. Built-in images are lowest, then accepted pack layers are applied bottom-to-top.
 */
public final class UiTextureSources {
    private static final String PREFIX = "textures/server_ui/";
    private static final List<String> FORMATS = List.of("png", "jpg", "tga");

    private final List<Map<String, byte[]>> layers;
    private final Map<String, String> basenames;
    /**
     * Non-null only in eager mode; in that mode `layers` and `basenames` are empty.
     */
    private final Map<String, byte[]> eager;
    /**
     * Stores the outcome for each requested path, with empty Optionals for misses, so a failed
     * conversion is not tried again.
     */
    private final Map<String, Optional<byte[]>> resolved = new HashMap<>();

    private UiTextureSources(List<Map<String, byte[]>> layers, Map<String, String> basenames,
                             Map<String, byte[]> eager) {
        this.layers = layers;
        this.basenames = basenames;
        this.eager = eager;
    }

    /**
     * JSON entries count toward the admitted set but do not register an image basename.
     */
    public static UiTextureSources of(List<Map<String, byte[]>> acceptedBottomToTop) {
        final List<Map<String, byte[]>> layers = new ArrayList<>(acceptedBottomToTop.size() + 1);
        final Map<String, byte[]> builtin = new LinkedHashMap<>();
        JsonUiProgram.builtinFiles().forEach((path, bytes) -> {
            if (path.startsWith("textures/") && JsonUiProgram.safePath(path)) builtin.put(path, bytes);
        });
        layers.add(builtin);
        for (final Map<String, byte[]> layer : acceptedBottomToTop) {
            layers.add(UiTextures.layer(layer.keySet(), layer::get));
        }

        final Map<String, String> basenames = new HashMap<>();
        final Set<String> admitted = new LinkedHashSet<>();
        for (final Map<String, byte[]> layer : layers) {
            for (final Map.Entry<String, byte[]> entry : layer.entrySet()) {
                final String path = entry.getKey();
                // Entries over 16 MiB are neither admitted nor registered, which matches the size
                // limit in `convert`.
                if (entry.getValue().length > 16777216) continue;
                if (path.endsWith(".json")) {
                    admitted.add(path);
                } else if (image(path)) {
                    // Every accepted extension has three letters, so dropping the last four
                    // characters removes the dot and the extension.
                    final String basename = path.substring(0, path.length() - 4);
                    admitted.add(basename);
                    // A basename registered from a lower layer stays registered. Because the
                    // mapping depends only on the basename, the earlier entry and a later one are
                    // the same anyway.
                    basenames.putIfAbsent(digest(basename), basename);
                }
            }
        }
        if (admitted.size() > 16_384) {
            final Map<String, byte[]> result = new LinkedHashMap<>();
            for (final Map<String, byte[]> layer : layers) {
                final Map<String, byte[]> prepared = new LinkedHashMap<>();
                UiTextures.load(layer, prepared);
                // Merging layers from bottom to top into `result` lets a higher layer override
                // lower ones as `UiTextures.merge` decides.
                UiTextures.merge(layer, prepared, result);
            }
            final Map<String, byte[]> eager = new HashMap<>();
            result.forEach((resolvedPath, bytes) -> {
                if (image(resolvedPath)) {
                    // The eager map is keyed by each texture id with the "viabedrock:" namespace
                    // removed, and `resolve` looks up the full request path in it.
                    eager.put(JsonUiProgram.textureId(resolvedPath).substring("viabedrock:".length()), bytes);
                }
            });
            return new UiTextureSources(List.of(), Map.of(), eager);
        }
        return new UiTextureSources(List.copyOf(layers), Map.copyOf(basenames), null);
    }

    /**
     * The method is synchronized because `resolved` is a plain HashMap. Returning clones keeps
     * callers from changing the cached bytes.
     */
    public synchronized byte[] resolve(String path) {
        if (!path.startsWith(PREFIX)) return null;
        if (eager != null) {
            final byte[] bytes = eager.get(path);
            return bytes == null ? null : bytes.clone();
        }
        final String name = path.substring(PREFIX.length());
        final boolean jpeg = name.endsWith(".jpg");
        if (!jpeg && !name.endsWith(".png")) return null;
        // The requested file stem must be the SHA-256 hex of a registered basename, so a request
        // such as `textures/server_ui/<hex>.png` maps back to the pack path that `<hex>` was
        // computed from.
        final String basename = basenames.get(name.substring(0, name.length() - 4));
        if (basename == null) return null;
        Optional<byte[]> cached = resolved.get(path);
        if (cached == null) {
            cached = Optional.ofNullable(convert(basename, jpeg));
            resolved.put(path, cached);
        }
        return cached.map(byte[]::clone).orElse(null);
    }

    private byte[] convert(String basename, boolean jpeg) {
        // Layers are searched from the top down. Within a layer, png, then jpg, then tga is tried,
        // and the first readable file under the size limit decides that layer.
        for (int index = layers.size() - 1; index >= 0; index--) {
            final Map<String, byte[]> layer = layers.get(index);
            for (final String format : FORMATS) {
                final byte[] bytes = layer.get(basename + "." + format);
                // A missing or oversized file moves on to the next format in the same layer, not
                // to a lower layer.
                if (bytes == null || bytes.length > 16777216) continue;
                final byte[] encoded = UiTextures.encode(bytes, format);
                if (encoded != null) {
                    // A request is answered only when the source format matches the requested
                    // extension: `.jpg` is served only from a jpg source, and `.png` from a png or
                    // tga source. On a mismatch the result is null, and lower layers are not
                    // searched.
                    return format.equals("jpg") == jpeg ? encoded : null;
                }
                // An undecodable image falls through to the next lower layer.
                break;
            }
        }
        return null;
    }

    private static boolean image(String path) {
        return path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".tga");
    }

    private static String digest(String basename) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(basename.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
