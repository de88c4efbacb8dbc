/*
 * Resolves and draws textures for native UI scene nodes, from two sources. Pack textures are read
 * through the resource manager, checked for byte and dimension limits, and kept in access-ordered
 * caches keyed by identifier and tied to the exact resource source object. Failures are cached the
 * same way. Remote URL textures come from a shared NativeUiImageCache and are decoded on a bounded
 * daemon pool against a per-instance pixel budget. They are then registered as dynamic textures on
 * the client thread. Callers poll revision(), failed() and missing() to notice changes. close()
 * drops remote textures and their budget, and results that arrive after it are discarded.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.http.HttpClient;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.draberia.viabedrock.api.resourcepack.ui.JsonUiProgram;
import net.draberia.viabedrock.api.resourcepack.ui.UiTextureLimits;

public final class NativeUiImages implements AutoCloseable {
    /**
     * Caps both the image cache and the failure cache; the oldest-accessed entry is evicted past
     * this size.
     */
    private static final int MAX_PACK_IMAGES = 256;
    private static final String MISSING_TEXTURE = JsonUiProgram.textureId("textures/misc/missing_texture.png");
    private static final byte[] PNG_SIGNATURE = new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 26, '\n'};
    /**
     * Four fixed threads with a 256-slot queue; AbortPolicy rejects tasks beyond that instead of
     * running them on the submitting thread.
     */
    private static final ExecutorService DOWNLOADS = new ThreadPoolExecutor(4, 4, 0, TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(256), Thread.ofPlatform().daemon().name("Bedrock UI images-", 0).factory(), new ThreadPoolExecutor.AbortPolicy());
    /**
     * Redirects are never followed, and connecting gives up after ten seconds.
     */
    private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).followRedirects(HttpClient.Redirect.NEVER).build();
    private static NativeUiImageCache remoteCache;
    private final Map<String, Remote> remote = new HashMap<>();
    /**
     * Created lazily once under the class lock and shared by every instance, rooted under the game
     * directory's .cache folder.
     */
    private static synchronized NativeUiImageCache remoteCache() {
        if (remoteCache == null) remoteCache = new NativeUiImageCache(Minecraft.getInstance().gameDirectory.toPath().resolve(".cache/viabedrock/form-images"), "1.26.60", HTTP, DOWNLOADS);
        return remoteCache;
    }
    /**
     * Access order means get() moves an entry to the end, so pollFirstEntry() removes the least
     * recently used one.
     */
    private final LinkedHashMap<Identifier, Image> images = new LinkedHashMap<>(MAX_PACK_IMAGES, 0.75F, true);
    /**
     * Maps an identifier to the resource source that failed, so the same bytes are rejected
     * without re-reading until the source object changes.
     */
    private final LinkedHashMap<Identifier, Object> failedImages = new LinkedHashMap<>(MAX_PACK_IMAGES, 0.75F, true);
    /**
     * Volatile because download threads read it to skip work after close.
     */
    private volatile boolean closed;
    /**
     * Sum of width*height for remote images decoded and not yet released. It is atomic because
     * download threads reserve pixels and the client thread frees them.
     */
    private final AtomicLong remotePixels = new AtomicLong();
    private boolean failed;
    private String missing;
    private long revision;

    /**
     * A URL node returns null until its download finishes. Other nodes use the pack path, which
     * may throw IllegalArgumentException for an invalid texture. Only a missing texture falls back
     * to the missing-texture image, unless allow_debug_missing_texture is false.
     */
    public Image image(final NativeUiScene.Node node) {
        if (node.string("texture_file_system", "path").equals("url")) return remote(node.string("texture", ""));
        final Image image = image(node.string("texture", ""), true);
        if (image != null) return image;
        if (node.flag("allow_debug_missing_texture", true)) {
            failed = true;
            missing = node.string("texture", "");
            return image(MISSING_TEXTURE, true);
        }
        return null;
    }

    /**
     * The first call for a URL creates its entry, starts the load and returns null. Later calls
     * return the entry's image, which stays null while pending or after failure, so a failed URL
     * is never retried. At most 128 distinct URLs are tracked per instance.
     */
    private Image remote(final String url) {
        final Remote existing = remote.get(url);
        if (existing != null) return existing.image;
        if (closed || remote.size() >= 128) { failed = true; return null; }
        final Remote entry = new Remote();
        remote.put(url, entry);
        final CompletableFuture<NativeImage> future = remoteCache().load(url).thenApplyAsync(data -> {
            if (closed) return null;
            // Dimensions come from the cache before decoding. The long product avoids int
            // overflow: 65536*65536 would wrap as int. A 4096x4096 image reserves exactly
            // 16777216, the whole budget, so any later image fails.
            final long pixels = (long) data.width() * data.height();
            long old;
            // Reserve the pixels against the shared budget before decoding
            do {
                old = remotePixels.get();
                if (old + pixels > 16777216L) throw new CompletionException(new IOException("Menu images exceed pixel limits"));
            } while (!remotePixels.compareAndSet(old, old + pixels));
            try {
                return NativeImage.read(data.bytes());
            } catch (final IOException | RuntimeException error) {
                // Decoding failed, so the reservation is returned before the error propagates.
                remotePixels.addAndGet(-pixels);
                throw new CompletionException(error);
            }
        }, DOWNLOADS);
        // Completion is handed to the client thread, so texture registration and changes to the
        // entry and revision happen there.
        future.whenComplete((pixels, error) -> Minecraft.getInstance().execute(() -> {
            // After close, the decoded image is freed and its pixels returned to the budget. If
            // close came before decoding, that step returned null and nothing was reserved.
            if (closed) { if (pixels != null) { remotePixels.addAndGet(-(long) pixels.getWidth() * pixels.getHeight()); pixels.close(); } return; }
            // Marking the entry failed stops draw() from painting the pending placeholder.
            if (error != null) { entry.failed = true; failed = true; revision++; return; }
            // A random UUID path gives each download its own texture identifier.
            final Identifier id = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "form/" + UUID.randomUUID());
            try {
                Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
                entry.image = new Image(id, pixels.getWidth(), pixels.getHeight(), null);
            } catch (final RuntimeException invalid) {
                remotePixels.addAndGet(-(long) pixels.getWidth() * pixels.getHeight());
                pixels.close();
                entry.failed = true; failed = true;
            }
            // Bumped on success and on registration failure, as the error path also does, so
            // callers can detect that a redraw is due.
            revision++;
        }));
        return null;
    }

    public long revision() { return revision; }
    public boolean failed() { return failed; }
    public String missing() { return missing; }

    @Override
    public void close() {
        // Set first so callbacks still in flight discard their results. Only remote textures are
        // released here; pack textures are just forgotten.
        closed = true;
        for (final Remote entry : remote.values()) if (entry.image != null) { Minecraft.getInstance().getTextureManager().release(entry.image.id); remotePixels.addAndGet(-(long) entry.image.width * entry.image.height); }
        remote.clear();
        images.clear();
        failedImages.clear();
    }

    /**
     * image stays null while pending or failed; failed tells the two apart.
     */
    private static final class Remote { Image image; boolean failed; }

    /**
     * Unlike the node variant, a missing texture throws IllegalArgumentException and sets failed.
     */
    public Image image(final String texture) {
        return image(texture, false);
    }

    /**
     * The identifier must parse, use the viabedrock namespace and start with textures/. Cached
     * results count only while resource.source() is the identical object, so a reload that swaps
     * the source forces a re-read.
     */
    private Image image(final String texture, final boolean allowMissing) {
        final Identifier id = Identifier.tryParse(texture);
        if (id == null || !id.getNamespace().equals("viabedrock") || !id.getPath().startsWith("textures/")) {
            throw new IllegalArgumentException("Invalid native UI texture");
        }
        final Resource resource = Minecraft.getInstance().getResourceManager().getResource(id).orElse(null);
        if (resource == null) {
            if (allowMissing) return null;
            failed = true;
            throw new IllegalArgumentException("Missing native UI texture: " + id);
        }
        if (failedImages.get(id) == resource.source()) throw new IllegalArgumentException("Invalid native UI texture: " + id);
        final Image cached = images.get(id);
        if (cached != null && cached.source == resource.source()) return cached;
        try (InputStream input = resource.open()) {
            // Reading one byte past the limit detects oversize input without draining the whole
            // stream.
            final byte[] bytes = input.readNBytes(16777217);
            if (bytes.length > 16777216) {
                throw new IOException("Native UI texture exceeds byte limits");
            }
            final Image image;
            // Anything that does not start with the PNG signature goes through ImageIO. The
            // decoded image is handed to the texture so its first load does not decode again.
            if (!isPng(bytes)) {
                final BufferedImage decoded = NativeUiJpegTexture.decode(new ByteArrayInputStream(bytes));
                final NativeUiJpegTexture textureResource = new NativeUiJpegTexture(id, decoded);
                try {
                    Minecraft.getInstance().getTextureManager().registerAndLoad(id, textureResource);
                } catch (RuntimeException | Error failure) {
                    textureResource.close();
                    throw failure;
                }
                image = new Image(id, decoded.getWidth(), decoded.getHeight(), resource.source());
            } else {
                // PNG bytes are decoded only to read and check dimensions. try-with-resources
                // frees them, and nothing is registered here for them.
                try (NativeImage pixels = NativeImage.read(new ByteArrayInputStream(bytes))) {
                    if (!UiTextureLimits.supportsDimensions(pixels.getWidth(), pixels.getHeight())) {
                        throw new IOException("Native UI texture exceeds size limits");
                    }
                    image = new Image(id, pixels.getWidth(), pixels.getHeight(), resource.source());
                }
            }
            images.put(id, image);
            if (images.size() > MAX_PACK_IMAGES) images.pollFirstEntry();
            // A success clears any earlier failure recorded for this identifier.
            failedImages.remove(id);
            return image;
        } catch (final IOException | RuntimeException error) {
            // The failing source is remembered and failed is set. Every cause surfaces as
            // IllegalArgumentException.
            failedImages.put(id, resource.source());
            if (failedImages.size() > MAX_PACK_IMAGES) failedImages.pollFirstEntry();
            this.failed = true;
            throw new IllegalArgumentException("Invalid native UI texture: " + id, error);
        }
    }

    /**
     * Compares only the first eight bytes, so input shorter than the signature is never PNG.
     */
    private static boolean isPng(final byte[] bytes) {
        return bytes.length >= PNG_SIGNATURE.length
            && Arrays.equals(bytes, 0, PNG_SIGNATURE.length, PNG_SIGNATURE, 0, PNG_SIGNATURE.length);
    }

    /**
     * When no image is available but a remote entry is still pending, the box is filled grey with
     * color's alpha kept: color 0x80FFFFFF gives 0x80303030. Regions come from
     * NativeUiImageRegions, using the source rectangle supplied by animations.
     */
    public void draw(final GuiGraphicsExtractor graphics, final NativeUiLayout.Box box, final int color,
                     final NativeUiAnimations animations) {
        final NativeUiScene.Node node = box.node();
        final Image image = image(node);
        if (image == null) {
            final Remote entry = remote.get(node.string("texture", ""));
            if (entry != null && !entry.failed && !closed) graphics.fill(Math.round(box.bounds().x()), Math.round(box.bounds().y()), Math.round(box.bounds().x() + box.bounds().width()), Math.round(box.bounds().y() + box.bounds().height()), color & 0xFF000000 | 0x303030);
            return;
        }
        final java.util.List<NativeUiImageRegions.Region> regions = NativeUiImageRegions.regions(
            node, box.bounds(), animations.source(node, image.width, image.height));
        for (final NativeUiImageRegions.Region region : regions) {
            // A region whose x0 exceeds x1 (or y0 exceeds y1) is mirrored. Bounds are rounded to
            // ints, and regions that round to zero width or height are skipped.
            final int x0 = Math.round(Math.min(region.x0(), region.x1()));
            final int x1 = Math.round(Math.max(region.x0(), region.x1()));
            final int y0 = Math.round(Math.min(region.y0(), region.y1()));
            final int y1 = Math.round(Math.max(region.y0(), region.y1()));
            if (x0 == x1 || y0 == y1) continue;
            final boolean reverseX = region.x0() > region.x1();
            final boolean reverseY = region.y0() > region.y1();
            // The blit rectangle always runs min to max, so the UVs are swapped to mirror the
            // image, then divided by its size. u0=0, u1=16 on a 32-wide image with reverseX gives
            // u from 0.5 down to 0.
            graphics.innerBlit(
                RenderPipelines.GUI_TEXTURED, image.id, x0, x1, y0, y1,
                (reverseX ? region.u1() : region.u0()) / image.width,
                (reverseX ? region.u0() : region.u1()) / image.width,
                (reverseY ? region.v1() : region.v0()) / image.height,
                (reverseY ? region.v0() : region.v1()) / image.height, color
            );
        }
    }

    /**
     * source holds the pack resource source used for cache checks; remote images carry null.
     */
    public record Image(Identifier id, int width, int height, Object source) {
    }
}
