/*
 * Collects texture files from a resource pack layer into a sink map keyed by path, holding at most
 * MAX_FILES entries and skipping any file over 16777216 bytes. layer reads candidate paths in
 * sorted order through a caller-supplied reader. load converts raw images itself through encode,
 * while merge copies already prepared bytes for the same paths. Both pass JSON metadata through
 * and keep one .jpg or .png entry per extension-less name, replacing an earlier one, so a later
 * call on the same sink overrides an earlier one. encode checks dimensions from the header, then
 * returns PNG bytes, the original JPEG, a prepared TGA or null.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.draberia.viabedrock.api.resourcepack.content.PreparedUiImages;

final class UiTextures {

    /**
     * Cap on entries in a map; once it is reached, new paths are skipped, but paths already
     * present may still be replaced because that keeps the count the same.
     */
    static final int MAX_FILES = 16384;

    private UiTextures() {
    }

    static Map<String, byte[]> layer(final Collection<String> paths, final Function<String, byte[]> reader) {
        // Sorting makes the files kept under the cap independent of the collection's order;
        // skipped paths and null reads do not count toward the cap.
        final List<String> sortedPaths = new ArrayList<>(paths);
        Collections.sort(sortedPaths);

        final Map<String, byte[]> filesByPath = new LinkedHashMap<>();
        for (final String path : sortedPaths) {
            if (filesByPath.size() >= MAX_FILES) {
                break;
            }
            if (!path.startsWith("textures/") || !JsonUiProgram.safePath(path)) {
                continue;
            }
            final byte[] bytes = reader.apply(path);
            if (bytes == null || bytes.length > 16777216) {
                continue;
            }
            filesByPath.put(path, bytes);
        }
        return filesByPath;
    }

    static void merge(final Map<String, byte[]> sources, final Map<String, byte[]> prepared, final Map<String, byte[]> sink) {
        final Set<String> textureNames = new LinkedHashSet<>();
        for (final Map.Entry<String, byte[]> source : sources.entrySet()) {
            final String path = source.getKey();
            if (!path.startsWith("textures/") || !JsonUiProgram.safePath(path) || source.getValue().length > 16777216) {
                continue;
            }

            if (path.endsWith(".json")) {
                final byte[] metadata = prepared.get(path);
                // A JSON path is copied only when prepared holds it, and it may overwrite an
                // existing entry even when the sink is full.
                if (metadata != null && (sink.size() < UiTextures.MAX_FILES || sink.containsKey(path))) {
                    sink.put(path, metadata);
                }
                continue;
            }

            if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".tga")) {
                // Dropping the dot and the three-letter extension collapses "textures/ui/a.tga"
                // and "textures/ui/a.png" into the single name "textures/ui/a".
                textureNames.add(path.substring(0, path.length() - 4));
            }
        }
        for (final String name : textureNames) {
            // When the sink is full, a name is handled only if it already holds a .png or .jpg
            // slot.
            if (sink.size() >= UiTextures.MAX_FILES && !sink.containsKey(name + ".png") && !sink.containsKey(name + ".jpg")) {
                continue;
            }
            // .jpg wins when prepared holds both; a name whose only source was .tga is looked up
            // under its .png key.
            final String outputPath = prepared.containsKey(name + ".jpg") ? name + ".jpg" : name + ".png";
            final byte[] image = prepared.get(outputPath);
            if (image == null) {
                continue;
            }
            // Removing both variants keeps a name from ending up with a .png and a .jpg entry at
            // once.
            sink.remove(name + ".png");
            sink.remove(name + ".jpg");
            sink.put(outputPath, image);
        }
    }

    static void load(final Map<String, byte[]> files, final Map<String, byte[]> sink) {
        final Set<String> imagePrefixes = new LinkedHashSet<>();
        for (final Map.Entry<String, byte[]> file : files.entrySet()) {
            final String path = file.getKey();
            if (!path.startsWith("textures/") || !JsonUiProgram.safePath(path) || file.getValue().length > 16777216) {
                continue;
            }
            if (path.endsWith(".json")) {
                if (sink.size() >= UiTextures.MAX_FILES && !sink.containsKey(path)) {
                    continue;
                }
                sink.put(path, file.getValue());
            } else if (path.endsWith(".png") || path.endsWith(".jpg") || path.endsWith(".tga")) {
                imagePrefixes.add(path.substring(0, path.length() - 4));
            }
        }
        for (final String prefix : imagePrefixes) {
            if (sink.size() >= UiTextures.MAX_FILES && !sink.containsKey(prefix + ".png") && !sink.containsKey(prefix + ".jpg")) {
                continue;
            }
            // Extensions are tried in this order, and the break stops at the first source that
            // exists within the size limit, even if encoding it fails, so a broken png never falls
            // back to a tga.
            for (final String extension : List.of("png", "jpg", "tga")) {
                final byte[] source = files.get(prefix + "." + extension);
                if (source == null || source.length > 16777216) {
                    continue;
                }
                final byte[] bytes = encode(source, extension);
                if (bytes != null) {
                    sink.remove(prefix + ".png");
                    sink.remove(prefix + ".jpg");
                    // Only jpg keeps its extension; png and tga sources are both stored as .png.
                    sink.put(prefix + (extension.equals("jpg") ? ".jpg" : ".png"), bytes);
                }
                break;
            }
        }
    }

    static byte[] encode(final byte[] source, final String extension) {
        try {
            validateDimensions(source, extension);
            final Content.LazyImage image = new Content.LazyImage(source, extension);
            final boolean jpeg = extension.equals("jpg");
            // JPEG bytes are returned unchanged, so decoding here only proves they are readable.
            if (jpeg && image.getImage() == null) {
                throw new IOException("Invalid UI JPEG");
            }
            // For tga, bytes from PreparedUiImages.find are used when it returns any; otherwise
            // the image is converted to PNG.
            final byte[] prepared = extension.equals("tga") ? PreparedUiImages.find(source) : null;
            final byte[] bytes = prepared != null ? prepared : jpeg ? source : image.getPngBytes();
            return bytes.length <= 16777216 ? bytes : null;
        } catch (IOException | RuntimeException ignored) {
            return null;
        }
    }

    private static void validateDimensions(final byte[] source, final String extension) throws IOException {
        if (extension.equals("tga")) {
            // 18 bytes is the fixed TGA header length, so the size fields below are always in
            // bounds.
            if (source.length < 18) {
                throw new IOException("Truncated UI texture");
            }

            // TGA header stores width and height as little-endian shorts at offsets 12 and 14
            final int width = Byte.toUnsignedInt(source[12]) | Byte.toUnsignedInt(source[13]) << 8;
            // For example, bytes 0x00 and 0x01 at offsets 12 and 13 give a width of 256.
            final int height = Byte.toUnsignedInt(source[14]) | Byte.toUnsignedInt(source[15]) << 8;
            validateDimensions(width, height);
            return;
        }

        // For other formats, the first ImageIO reader that recognizes the stream reads the width
        // and height of image 0.
        try (final MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(source))) {
            final Iterator<ImageReader> readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("Unsupported UI texture");
            }

            final ImageReader reader = readers.next();
            try {
                reader.setInput(input, true, true);
                validateDimensions(reader.getWidth(0), reader.getHeight(0));
            } finally {
                // Releases the reader's resources even when reading the size throws.
                reader.dispose();
            }
        }
    }

    private static void validateDimensions(final int width, final int height) throws IOException {
        // A false result becomes an IOException that encode turns into null.
        if (!UiTextureLimits.supportsDimensions(width, height)) {
            throw new IOException("UI texture exceeds dimension limits");
        }
    }
}
