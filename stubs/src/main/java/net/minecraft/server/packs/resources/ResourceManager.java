// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManager: looks files up across the packs, later packs first.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;

public interface ResourceManager {

    /** The packs, lowest priority first. */
    Stream<PackResources> listPacks();

    Optional<Resource> getResource(Identifier id);

    /** Every pack's copy of the file, lowest priority first. */
    List<Resource> getResourceStack(Identifier id);

    default Resource getResourceOrThrow(final Identifier id) throws FileNotFoundException {
        return this.getResource(id).orElseThrow(() -> new FileNotFoundException(id.toString()));
    }

    default InputStream open(final Identifier id) throws IOException {
        return this.getResourceOrThrow(id).open();
    }
}
