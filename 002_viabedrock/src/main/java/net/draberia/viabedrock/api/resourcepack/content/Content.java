/*
 * Gives a pack's file tree typed access. Subclasses store the bytes through contains, get,
 * getFilesDeep and putBytes. This class adds readers for text, lenient JSON, .lang files and
 * images, writers for text, JSON and PNG, and deterministic zip packing. Every write goes through
 * put, which clears a path's stored mark; putStored sets the mark afterwards. toZip reads those
 * marks to choose between stored and compressed entries.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;
import com.viaversion.viaversion.libs.gson.Strictness;
import com.viaversion.viaversion.libs.gson.stream.JsonReader;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * The file tree of one resource pack: '/'-separated relative paths mapped to their bytes.
 */
public abstract class Content {

    /**
     * Order matters: getShortnameImage returns the first extension that exists.
     */
    private static final List<String> IMAGE_EXTENSIONS = List.of(".png", ".tga", ".jpg", ".jpeg");
    /**
     * A fixed entry time, so equal content always packs to equal bytes.
     */
    private static final LocalDateTime ZIP_TIME = LocalDateTime.of(1980, 1, 1, 0, 0);

    /**
     * Paths written with putStored; toZip keeps them uncompressed.
     */
    private final Set<String> storedPaths = ConcurrentHashMap.newKeySet();

    public abstract boolean contains(String path);

    /**
     * Null when the path is absent.
     */
    public abstract byte[] get(String path);

    /**
     * Every file below path whose name ends with extension, as full paths.
     */
    public abstract List<String> getFilesDeep(String path, String extension);

    /**
     * Returns whether the path existed before.
     */
    protected abstract boolean putBytes(String path, byte[] data);

    /**
     * The files directly in path, without those of its subfolders.
     */
    public List<String> getFilesShallow(final String path, final String extension) {
        // path must end in '/' or be empty. For "textures/", "textures/a.png" passes, but
        // "textures/b/c.png" has a '/' at index 10 and is dropped.
        return this.getFilesDeep(path, extension).stream().filter(file -> file.indexOf('/', path.length()) < 0).toList();
    }

    public boolean put(final String path, final byte[] data) {
        // The mark is cleared first, so a plain put over a stored path makes it compressed again.
        this.storedPaths.remove(path);
        return this.putBytes(path, data);
    }

    /**
     * Writes data that is already compressed, such as an archive, so toZip stores it as it is.
     */
    public boolean putStored(final String path, final byte[] data) {
        final boolean existed = this.put(path, data);
        // The mark must come after put, because put clears it.
        this.storedPaths.add(path);
        return existed;
    }

    public boolean putString(final String path, final String text) {
        return this.put(path, text.getBytes(StandardCharsets.UTF_8));
    }

    public boolean putJson(final String path, final JsonElement json) {
        // toString writes compact JSON.
        return this.putString(path, json.toString());
    }

    public boolean putPngImage(final String path, final BufferedImage image) {
        return this.put(path, png(image));
    }

    public void putAll(final Content other) {
        // An empty path and extension list every file. Stored marks are not carried over, so files
        // stored in other become compressed here.
        for (final String path : other.getFilesDeep("", "")) {
            this.put(path, other.get(path));
        }
    }

    /**
     * Null when the path is absent. A leading byte order mark is dropped.
     */
    public String getString(final String path) {
        final byte[] bytes = this.get(path);
        if (bytes == null) return null;
        final String text = new String(bytes, StandardCharsets.UTF_8);
        // Only one leading U+FEFF is removed.
        return text.startsWith("\uFEFF") ? text.substring(1) : text;
    }

    /**
     * Null when the path is absent. Packs often carry comments in their JSON, also after the root
     * object, so the file is read leniently; a root that is not an object throws.
     */
    public JsonObject getJson(final String path) {
        final String text = this.getString(path);
        if (text == null) return null;
        final JsonReader reader = new JsonReader(new StringReader(text));
        reader.setStrictness(Strictness.LENIENT);
        // Only the first top-level value is read. getAsJsonObject throws IllegalStateException
        // when that value is not an object.
        return JsonParser.parseReader(reader).getAsJsonObject();
    }

    /**
     * Reads a .lang file: "key=value" lines, where "##" starts a comment and both sides are
     * trimmed. Later lines replace earlier ones with the same key.
     */
    public Map<String, String> getLang(final String path) {
        final Map<String, String> translations = new HashMap<>();
        final String text = this.getString(path);
        if (text == null) return translations;
        // Splits on '\n' only; the trim removes a trailing '\r'. "a.b = Hi ## note\r" gives key
        // "a.b" and value "Hi".
        for (String line : text.split("\n")) {
            final int comment = line.indexOf("##");
            if (comment >= 0) line = line.substring(0, comment);
            line = line.trim();
            final int separator = line.indexOf('=');
            // separator > 0 skips lines with no '=' and lines starting with '='. Splitting at the
            // first '=' lets values contain '='.
            if (separator > 0) translations.put(line.substring(0, separator).trim(), line.substring(separator + 1).trim());
        }
        return translations;
    }

    /**
     * Null when the path is absent. The image is decoded on first use.
     */
    public LazyImage getImage(final String path) {
        final byte[] bytes = this.get(path);
        if (bytes == null) return null;
        final int dot = path.lastIndexOf('.');
        // The extension is the text after the last dot, or "" when there is none.
        return new LazyImage(bytes, dot < 0 ? "" : path.substring(dot + 1));
    }

    /**
     * Resolves a texture reference the way packs write them, usually without an extension: the
     * path itself when it names an image file, otherwise the first of .png, .tga, .jpg and .jpeg
     * that exists. Null when none does.
     */
    public LazyImage getShortnameImage(final String path) {
        final String lower = path.toLowerCase(Locale.ROOT);
        // The extension test ignores case but contains uses the path as given: "Foo.PNG" must
        // exist exactly under that name.
        if (IMAGE_EXTENSIONS.stream().anyMatch(lower::endsWith) && this.contains(path)) return this.getImage(path);
        for (final String extension : IMAGE_EXTENSIONS) {
            // "textures/stone" tries textures/stone.png, then .tga, .jpg and .jpeg. A missing
            // "x.png" goes on to try "x.png.png".
            if (this.contains(path + extension)) return this.getImage(path + extension);
        }
        return null;
    }

    /**
     * Packs every file in sorted path order with a fixed time, so equal content gives equal bytes.
     */
    public byte[] toZip() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // The TreeSet sorts paths so entry order does not depend on the subclass.
            for (final String path : new TreeSet<>(this.getFilesDeep("", ""))) {
                final byte[] data = this.get(path);
                final ZipEntry entry = new ZipEntry(path);
                entry.setTimeLocal(ZIP_TIME);
                // A STORED entry needs its size, compressed size and CRC before putNextEntry, or
                // ZipOutputStream throws a ZipException.
                if (this.storedPaths.contains(path)) {
                    final CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCompressedSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
                zip.closeEntry();
            }
        }
        // Read after the try block, because closing the stream writes the zip's central directory.
        return bytes.toByteArray();
    }

    private static byte[] png(final BufferedImage image) {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // ImageIO.write returns false rather than throwing when no writer exists, so that case
            // is made an IOException too.
            if (!ImageIO.write(image, "png", output)) throw new IOException("No PNG writer");
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
        return output.toByteArray();
    }

    /**
     * An image file whose pixels are decoded on first use. TGA files go through TgaImage, every
     * other format through ImageIO.
     */
    public static final class LazyImage {

        private final byte[] data;
        private final String extension;
        /**
         * Cache of the decoded pixels; null until the first successful decode.
         */
        private BufferedImage image;

        public LazyImage(final byte[] data, final String extension) {
            this.data = data;
            final String lower = extension.toLowerCase(Locale.ROOT);
            // "jpeg" is folded into "jpg" and case is ignored, so "PNG" and "png" compare equal in
            // the tests below.
            this.extension = lower.equals("jpeg") ? "jpg" : lower;
        }

        /**
         * Null when ImageIO knows no reader for the data; unreadable data throws.
         */
        public synchronized BufferedImage getImage() {
            // synchronized, so concurrent callers decode at most once. A null result from ImageIO
            // is not cached, so later calls try again.
            if (this.image == null) {
                try {
                    this.image = this.extension.equals("tga") ? TgaImage.read(this.data) : ImageIO.read(new ByteArrayInputStream(this.data));
                } catch (final IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            return this.image;
        }

        /**
         * PNG files are returned as they are; other formats are decoded and encoded as PNG.
         */
        public byte[] getPngBytes() throws IOException {
            // Returns a clone so callers cannot change the held bytes.
            if (this.extension.equals("png")) return this.data.clone();
            final BufferedImage decoded = this.getImage();
            // Turns "no reader" (a null image) into an IOException.
            if (decoded == null) throw new IOException("Unreadable image");
            return png(decoded);
        }

    }

}
