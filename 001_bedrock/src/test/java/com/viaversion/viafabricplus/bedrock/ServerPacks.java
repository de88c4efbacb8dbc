/*
 * Exports the given Bedrock content with a filter that accepts every pack, then reloads the
 * client's resource manager with one anonymous PackResources that serves the exported content.
 * Root lookups join the path parts with slashes, and resource lookups build an
 * "assets/namespace/path" key, ignoring the pack type, so both read the same exported content by
 * path. Needs a running client, because it goes through Minecraft.getInstance().
 */
package com.viaversion.viafabricplus.bedrock;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.Content;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;

/**
 * Loads a Bedrock server pack into the client's resources the way the translator hands it over:
 * exported as the Java server pack that carries the accepted Bedrock sources.
 */
public final class ServerPacks {

    private ServerPacks() {
    }

    public static void load(final Content bedrock) throws IOException {
        final Content exported = BedrockResourcePackPayloads.export("1.26.60", List.of(new ResourcePack(bedrock)), pack -> true);
        Minecraft.getInstance().getResourceManager().reload(List.of(new PackResources() {
            @Override
            public IoSupplier<InputStream> getRootResource(final String... path) {
                return supplier(exported.get(String.join("/", path)));
            }

            @Override
            public IoSupplier<InputStream> getResource(final PackType type, final Identifier id) {
                return supplier(exported.get("assets/" + id.getNamespace() + "/" + id.getPath()));
            }

            @Override
            public PackLocationInfo location() {
                return new PackLocationInfo("server", PackSource.SERVER);
            }
        }));
    }

    private static IoSupplier<InputStream> supplier(final byte[] bytes) {
        // A missing path gives null; otherwise every call of the supplier opens a new stream over
        // the same bytes, so a resource can be read more than once.
        return bytes == null ? null : () -> new ByteArrayInputStream(bytes);
    }
}
