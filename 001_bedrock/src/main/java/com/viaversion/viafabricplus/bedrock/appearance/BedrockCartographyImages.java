/*
 * Loads the cartography UI images from the server resource library on a background thread,
 * re-encodes each one as PNG bytes, and then, on the client thread, decodes them into dynamic
 * textures. draw prefers a texture of the same name supplied by a server pack and falls back to
 * these native images. close releases the registered textures, and a load that finishes after
 * close registers nothing.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.draberia.viabedrock.protocol.rewriter.resourcepack.CartographyUiResourceRewriter;

public final class BedrockCartographyImages implements AutoCloseable {
    private final Map<String, Image> images = new LinkedHashMap<>();
    private boolean closed;
    private boolean loading = true;

    public BedrockCartographyImages() {
        // Only byte arrays cross back from the background thread, because NativeImage decoding and
        // texture registration happen inside the client-thread callback. Images missing from the
        // library are skipped, and images wider or taller than 1024 pixels are dropped.
        CompletableFuture.supplyAsync(() -> {
            var bytes = new LinkedHashMap<String, byte[]>();
            try {
                var library = BedrockServerResources.library();
                for (String name : CartographyUiResourceRewriter.IMAGES) {
                    byte[] file = library.particleTexture("textures/ui/" + name);
                    if (file == null) continue;
                    var image = BedrockParticleTexture.read(file);
                    if (image.getWidth() <= 1024 && image.getHeight() <= 1024) {
                        var encoded = new ByteArrayOutputStream();
                        ImageIO.write(image, "png", encoded);
                        bytes.put(name, encoded.toByteArray());
                    }
                }
            } catch (Exception error) {
                // A failure stops the rest of the batch, but images collected before it are still
                // returned and registered.
                ViaFabricPlusBedrock.impl().logger().warn("Could not load native cartography images", error);
            }
            return bytes;
        }).thenAccept(bytes -> Minecraft.getInstance().execute(() -> {
            // loading is cleared even when the object is already closed, so any caller polling it
            // stops waiting.
            loading = false;
            // Returning here keeps a late load from registering textures that close would never
            // release.
            if (closed) return;
            for (var entry : bytes.entrySet()) {
                try {
                    var pixels = NativeImage.read(entry.getValue());
                    // The decoded pixels are size-checked again. Oversized images are closed here
                    // because no DynamicTexture will take ownership of them.
                    if (pixels.getWidth() > 1024 || pixels.getHeight() > 1024) {
                        pixels.close();
                        continue;
                    }
                    // The random UUID in the path gives each instance its own identifiers, so
                    // releasing one instance's textures cannot affect another instance.
                    var id = Identifier.fromNamespaceAndPath(
                            "viafabricplus-bedrock",
                            "cartography/" + UUID.randomUUID() + "/" + entry.getKey()
                    );
                    Minecraft.getInstance().getTextureManager().register(id, new DynamicTexture(id::toString, pixels));
                    images.put(entry.getKey(), new Image(id, pixels.getWidth(), pixels.getHeight()));
                } catch (Exception ignored) {
                }
            }
        }));
    }

    public boolean draw(GuiGraphicsExtractor graphics, String name, int x, int y, int width, int height) {
        var minecraft = Minecraft.getInstance();
        var server = Identifier.fromNamespaceAndPath("viabedrock", "textures/cartography/" + name + ".png");
        var resource = minecraft.getResourceManager().getResource(server);
        // A resource with this name counts only when its pack source is SERVER. The full texture
        // is then drawn stretched onto the width by height box.
        if (resource.isPresent() && resource.get().source().location().source() == PackSource.SERVER) {
            graphics.blit(RenderPipelines.GUI_TEXTURED, server, x, y, 0.0F, 0.0F, width, height, width, height,
                    width, height);
            return true;
        }
        // Native fallback: the region is the image's full size, scaled into the box. false means
        // neither source has the image, for example while loading is still true or after decoding
        // failed.
        var image = images.get(name);
        if (image == null) return false;
        graphics.blit(RenderPipelines.GUI_TEXTURED, image.id, x, y, 0.0F, 0.0F, width, height, image.width,
                image.height, image.width, image.height);
        return true;
    }

    public boolean loading() {
        return loading;
    }

    @Override
    public void close() {
        closed = true;
        for (Image image : images.values()) Minecraft.getInstance().getTextureManager().release(image.id);
        images.clear();
    }

    private record Image(Identifier id, int width, int height) {
    }
}
