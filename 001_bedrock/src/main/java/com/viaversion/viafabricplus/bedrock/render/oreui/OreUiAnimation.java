/*
 * Decodes a GIF into fully composited ARGB frames at the logical screen size, each with its
 * display time in milliseconds, and picks the frame for a given elapsed time. decode checks size
 * limits up front. For each frame it draws the non-transparent pixels onto a shared canvas,
 * snapshots the canvas as a Frame, and applies that frame's disposal method before the next one.
 * Malformed input surfaces as IOException.
 */
package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.MemoryCacheImageInputStream;

import org.w3c.dom.Node;

public final class OreUiAnimation {
    private static final long MAX_DECODED_BYTES = 16L * 1024L * 1024L;
    private final int width;
    private final int height;
    private final List<Frame> frames;
    private final long duration;

    private OreUiAnimation(final int width, final int height, final List<Frame> frames, final long duration) {
        this.width = width;
        this.height = height;
        this.frames = List.copyOf(frames);
        this.duration = duration;
    }

    public static OreUiAnimation decode(final byte[] bytes) throws IOException {
        if (bytes.length < 13 || bytes.length > MAX_DECODED_BYTES) {
            throw new IOException("Invalid OreUI animation size");
        }
        final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) throw new IOException("GIF decoder is unavailable");
        final ImageReader reader = readers.next();
        try (final MemoryCacheImageInputStream input = new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes))) {
            // Seeking back must stay allowed, because getNumImages(true) scans the whole stream
            // and read(index) then returns to earlier frames.
            reader.setInput(input, false, false);
            final Node screen = child(reader.getStreamMetadata().getAsTree("javax_imageio_gif_stream_1.0"), "LogicalScreenDescriptor");
            final int width = integer(screen, "logicalScreenWidth");
            final int height = integer(screen, "logicalScreenHeight");
            final int count = reader.getNumImages(true);
            // The product is computed in long to avoid int overflow, since 2048x2048x4x256 exceeds
            // int range. For example, a 256x256 GIF may have at most 64 frames, because
            // 256*256*4*64 is exactly the 16 MiB cap.
            if (width <= 0 || height <= 0 || width > 2048 || height > 2048 || count < 1 || count > 256 || (long) width * height * 4L * count > MAX_DECODED_BYTES) {
                throw new IOException("OreUI animation exceeds decoded limits");
            }
            int[] canvas = new int[width * height];
            final List<Frame> frames = new ArrayList<>();
            long duration = 0;
            for (int index = 0; index < count; index++) {
                final Node metadata = reader.getImageMetadata(index).getAsTree(
                    "javax_imageio_gif_image_1.0"
                );
                final Node image = child(metadata, "ImageDescriptor");
                final Node control = child(metadata, "GraphicControlExtension");
                final int left = integer(image, "imageLeftPosition");
                final int top = integer(image, "imageTopPosition");
                final int frameWidth = integer(image, "imageWidth");
                final int frameHeight = integer(image, "imageHeight");
                // GIF delays are in hundredths of a second, so a delayTime of 5 becomes 50 ms.
                // Zero delays are rejected, which keeps duration positive for frame().
                final int delay = integer(control, "delayTime") * 10;
                if (left < 0 || top < 0 || frameWidth <= 0 || frameHeight <= 0 || left + frameWidth > width || top + frameHeight > height || delay <= 0) {
                    throw new IOException("Unsupported OreUI animation frame");
                }
                final String disposal = attribute(control, "disposalMethod");
                // The snapshot for restoreToPrevious is taken before this frame is drawn.
                final int[] previous = disposal.equals("restoreToPrevious") ? canvas.clone() : null;
                final BufferedImage decoded = reader.read(index);
                if (decoded.getWidth() != frameWidth || decoded.getHeight() != frameHeight) {
                    throw new IOException("Invalid OreUI GIF frame dimensions");
                }
                for (int y = 0; y < frameHeight; y++)
                    for (int x = 0; x < frameWidth; x++) {
                        final int argb = decoded.getRGB(x, y);
                        // Fully transparent pixels leave the canvas as it is; any other pixel
                        // replaces the canvas pixel outright, without blending.
                        if (argb >>> 24 != 0) canvas[(top + y) * width + left + x] = argb;
                    }
                // The canvas is cloned so that later drawing and disposal do not alter this frame.
                frames.add(new Frame(canvas.clone(), delay));
                duration += delay;
                switch (disposal) {
                    case "none", "doNotDispose" -> {
                    }
                    case "restoreToBackgroundColor" -> {
                        // The frame rectangle is cleared to fully transparent, which this code
                        // allows only when the frame declares a transparent colour.
                        if (!attribute(control, "transparentColorFlag").equals("TRUE")) {
                            throw new IOException("Opaque GIF background disposal is unsupported");
                        }
                        for (int y = top; y < top + frameHeight; y++)
                            Arrays.fill(canvas, y * width + left, y * width + left + frameWidth, 0);
                    }
                    case "restoreToPrevious" -> canvas = previous;
                    default -> throw new IOException("Unsupported OreUI GIF disposal");
                }
            }
            return new OreUiAnimation(width, height, frames, duration);
        } catch (final RuntimeException exception) {
            throw new IOException("Invalid OreUI animation", exception);
        } finally {
            reader.dispose();
        }
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public List<Frame> frames() {
        return frames;
    }

    public long durationMillis() {
        return duration;
    }

    public Frame frame(final long elapsedMillis) {
        // floorMod loops the time and maps negative values into range. With frames of 100 and 50
        // ms the duration is 150, so 320 ms maps to 20 and the first frame, and -10 maps to 140
        // and the second frame.
        long time = Math.floorMod(elapsedMillis, duration);
        for (final Frame frame : frames) {
            if (time < frame.durationMillis) return frame;
            time -= frame.durationMillis;
        }
        // Unreachable while duration is the sum of the frame delays.
        throw new AssertionError("Animation duration does not cover its frames");
    }

    public static final class Frame {
        private final int[] argb;
        private final int durationMillis;

        private Frame(final int[] argb, final int durationMillis) {
            this.argb = argb;
            this.durationMillis = durationMillis;
        }

        public int[] argb() {
            // Returns a copy so callers cannot change the stored pixels; the array is row-major,
            // with width times height entries.
            return argb.clone();
        }

        public int durationMillis() {
            return durationMillis;
        }
    }

    private static Node child(final Node parent, final String name) throws IOException {
        // Returns the first child with that name, and fails when none exists.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
            if (node.getNodeName().equals(name)) return node;
        throw new IOException("Missing GIF metadata: " + name);
    }

    private static String attribute(final Node node, final String name) throws IOException {
        final Node attribute = node.getAttributes().getNamedItem(name);
        if (attribute == null) throw new IOException("Missing GIF attribute: " + name);
        return attribute.getNodeValue();
    }

    private static int integer(final Node node, final String name) throws IOException {
        // A non-numeric attribute throws NumberFormatException, which decode turns into
        // IOException.
        return Integer.parseInt(attribute(node, name));
    }
}
