// Stand-in for the game's net.minecraft.server.packs.resources.Resource: a file found in a pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

import net.minecraft.server.packs.PackResources;

/**
 * Has no metadata in this stub, while the game's resource also supplies the file's .mcmeta
 * sections.
 */
public class Resource {

    private final PackResources source;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(final PackResources source, final IoSupplier<InputStream> streamSupplier) {
        this.source = source;
        this.streamSupplier = streamSupplier;
    }

    public PackResources source() {
        return this.source;
    }

    public InputStream open() throws IOException {
        return this.streamSupplier.get();
    }
}
