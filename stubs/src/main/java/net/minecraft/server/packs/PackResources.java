// Stand-in for the game's net.minecraft.server.packs.PackResources: the files of one resource pack.
package net.minecraft.server.packs;

import java.io.InputStream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.IoSupplier;

public interface PackResources extends AutoCloseable {

    /** A file at the pack's root, or null. */
    IoSupplier<InputStream> getRootResource(String... path);

    /** The file of an id under assets/ (client) or data/ (server), or null. */
    IoSupplier<InputStream> getResource(PackType type, Identifier id);

    PackLocationInfo location();

    /**
     * Closes nothing by default here, while in the game close is abstract and each pack implements
     * it.
     */
    @Override
    default void close() {
    }
}
