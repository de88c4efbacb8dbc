/*
 * Answers resource lookups for viabedrock textures/server_ui/ paths that no pack provided, by
 * reading the accepted Bedrock source's archive layers. The archive is opened only once, on the
 * first such miss. Later misses resolve the path against the collected UI texture sources. A hit
 * becomes an in-memory resource owned by the source pack; any other case returns the original
 * lookup result unchanged.
 */
package com.viaversion.viafabricplus.bedrock.render;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Optional;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.draberia.viabedrock.api.resourcepack.NativeActorLibrary;
import net.draberia.viabedrock.api.resourcepack.ui.UiTextureSources;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Resolves accepted server UI texture IDs.
 *
 * <p>The source archive is opened only for an actually requested {@code textures/server_ui/...} ID.</p>
 */
public final class BedrockServerUiTextures {
    private static final Logger LOGGER = LogManager.getLogger("Bedrock UI textures");

    /**
     * loaded records that loading was attempted, not that it worked; pack and textures stay null
     * on failure.
     */
    private boolean loaded;
    private PackResources pack;
    private UiTextureSources textures;

    public synchronized Optional<Resource> lookup(
        Identifier id,
        Optional<Resource> found,
        ResourceManager resources
    ) {
        // A resource that was already found, or any other ID, passes through untouched.
        if (found.isPresent()
            || !id.getNamespace().equals("viabedrock")
            || !id.getPath().startsWith("textures/server_ui/")) {
            return found;
        }

        if (!loaded) {
            // The flag is set before the attempt, so an unreadable source is never retried for
            // this instance.
            loaded = true;
            try {
                BedrockAcceptedResources.Source source = BedrockAcceptedResources.source(resources);
                var archive = source == null ? Optional.<NativeActorLibrary.Archive>empty()
                    : BedrockAcceptedResources.archive(source);
                if (archive.isPresent()) {
                    pack = source.pack();
                    textures = UiTextureSources.of(archive.get().layers().stream()
                        .map(NativeActorLibrary.Layer::resources)
                        .toList());
                }
            } catch (final IOException | RuntimeException exception) {
                // Failures are logged at debug level only, and lookups then fall back to the
                // original result.
                LOGGER.debug("Ignoring unreadable accepted UI sources", exception);
            }
        }
        if (textures == null) {
            return found;
        }

        byte[] bytes = textures.resolve(id.getPath());
        // A path the sources cannot resolve falls back to the original result; each stream the
        // resource opens reads a fresh view of the same resolved bytes.
        return bytes == null
            ? found
            : Optional.of(new Resource(pack, () -> new ByteArrayInputStream(bytes)));
    }
}
