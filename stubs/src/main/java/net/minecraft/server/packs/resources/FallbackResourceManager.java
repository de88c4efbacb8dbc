// Stand-in for the game's net.minecraft.server.packs.resources.FallbackResourceManager: packs of one type searched from the top.
package net.minecraft.server.packs.resources;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class FallbackResourceManager implements ResourceManager {

    private final PackType type;
    private final List<PackResources> packs = new ArrayList<>();

    public FallbackResourceManager(final PackType type, final List<PackResources> packs) {
        this.type = type;
        this.packs.addAll(packs);
    }

    @Override
    public Stream<PackResources> listPacks() {
        return this.packs.stream();
    }

    @Override
    public Optional<Resource> getResource(final Identifier id) {
        // This stub returns the topmost hit and applies no pack filters. In the game, a higher
        // pack's filter section can hide files of the packs below it.
        for (int i = this.packs.size() - 1; i >= 0; i--) {
            final PackResources pack = this.packs.get(i);
            final IoSupplier<InputStream> stream = pack.getResource(this.type, id);
            if (stream != null) {
                return Optional.of(new Resource(pack, stream));
            }
        }
        return Optional.empty();
    }

    @Override
    public List<Resource> getResourceStack(final Identifier id) {
        final List<Resource> stack = new ArrayList<>();
        for (final PackResources pack : this.packs) {
            final IoSupplier<InputStream> stream = pack.getResource(this.type, id);
            if (stream != null) {
                stack.add(new Resource(pack, stream));
            }
        }
        return stack;
    }
}
