/*
 * Loads the Bedrock End sky image from the current server resource library on a background thread,
 * re-encodes it as PNG and registers it with the texture manager under one fixed identifier.
 * Static fields record the server-resource generation and the resource manager that the texture
 * was built for. tick must be called repeatedly: it notices when either key changes, starts a
 * fresh load, and on a later call picks up the finished result. get hands out the texture only
 * while both recorded keys still match, and clear cancels any load and releases the registration.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.platform.NativeImage;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.jetbrains.annotations.Nullable;

/** The native Bedrock End sky texture. */
public final class BedrockEndSkyTexture {

    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viafabricplus-bedrock", "environment/end_sky");
    /**
     * clear resets this to -1; any tick whose current generation differs from the recorded one
     * starts a new load.
     */
    private static long generation = -1L;
    private static ResourceManager resources;
    private static CompletableFuture<byte[]> pending;
    private static AbstractTexture texture;

    private BedrockEndSkyTexture() {
    }

    /** @return the loaded texture for the current resources, or null */
    public static @Nullable AbstractTexture get() {
        // Both keys must match what tick recorded, so a texture built for an older server pack or
        // resource manager is hidden even before the next tick replaces it.
        return generation == BedrockServerResources.generation()
                && resources == Minecraft.getInstance().getResourceManager() ? texture : null;
    }

    /** Reloads the texture when the server resources or the resource manager change. */
    public static void tick() {
        var minecraft = Minecraft.getInstance();
        var current = BedrockServerResources.generation();
        if (generation != current || resources != minecraft.getResourceManager()) {
            // clear runs before the new keys are stored, because it resets them and releases the
            // previously registered texture.
            clear();
            generation = current;
            resources = minecraft.getResourceManager();
            // Copied into a local so the background task uses the manager chosen now, not a field
            // that a later tick may overwrite.
            var selected = resources;
            pending = CompletableFuture.supplyAsync(() -> {
                try {
                    return encode(BedrockServerResources.library(selected, BedrockBuiltinAssets.load()).particleTexture("textures/environment/end_sky"));
                } catch (IOException | RuntimeException failure) {
                    // Wrapping makes the future complete exceptionally; join later rethrows it as
                    // a CompletionException, which the RuntimeException branch below logs.
                    throw new CompletionException(failure);
                }
            });
        }
        // The future is polled on each tick rather than waited on, so a tick returns here until
        // the background work finishes.
        if (pending == null || !pending.isDone()) return;
        var completed = pending;
        // Cleared before join so that a failed or empty result is handled once and not logged
        // again on every later tick.
        pending = null;
        try {
            var encoded = completed.join();
            // Null means the library had no end_sky texture; nothing is registered and get keeps
            // returning null.
            if (encoded == null) return;
            var pixels = NativeImage.read(encoded);
            DynamicTexture loaded = null;
            try {
                loaded = new DynamicTexture(LOCATION::toString, pixels);
                minecraft.getTextureManager().register(LOCATION, loaded);
                texture = loaded;
            } catch (RuntimeException failure) {
                // Until the DynamicTexture exists, the NativeImage must be closed directly; once
                // it wraps the image, closing the texture frees it.
                if (loaded == null) pixels.close();
                else loaded.close();
                throw failure;
            }
        } catch (IOException | RuntimeException failure) {
            ViaFabricPlusBedrock.impl().logger().warn("Could not load the native End sky texture", failure);
        }
    }

    private static byte @Nullable [] encode(byte @Nullable [] bytes) throws IOException {
        if (bytes == null) return null;
        var image = BedrockParticleTexture.read(bytes);
        // Either side above 4096 pixels is rejected; for example 4096x4096 passes, while 4097x16
        // fails with an IOException.
        if (image.getWidth() > 4096 || image.getHeight() > 4096)
            throw new IOException("End sky texture exceeds size limits");
        var encoded = new ByteArrayOutputStream();
        // ImageIO.write returns false when no PNG writer accepts the image, which is reported as
        // an IOException.
        if (!ImageIO.write(image, "png", encoded))
            throw new IOException("Could not encode the End sky texture");
        return encoded.toByteArray();
    }

    /** Cancels any pending load and releases the texture. */
    public static void clear() {
        if (pending != null) pending.cancel(false);
        pending = null;
        // The release happens only when a texture was actually registered.
        if (texture != null) Minecraft.getInstance().getTextureManager().release(LOCATION);
        texture = null;
        resources = null;
        generation = -1L;
    }
}
