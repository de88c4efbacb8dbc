// Stand-in for the game's net.minecraft.server.packs.resources.ReloadableResourceManager: the client's packs and the listeners run when they change.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager {

    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private FallbackResourceManager resources;

    public ReloadableResourceManager(final PackType type) {
        this.type = type;
        this.resources = new FallbackResourceManager(type, List.of());
    }

    public void registerReloadListener(final PreparableReloadListener listener) {
        this.listeners.add(listener);
    }

    /** Replaces the packs (lowest priority first) and runs every listener in registration order. */
    public void reload(final List<PackResources> packs) {
        // Each listener runs at once on the calling thread. The game's manager runs a reload
        // asynchronously and prepares off the game thread.
        this.resources = new FallbackResourceManager(this.type, packs);
        for (final PreparableReloadListener listener : this.listeners) {
            listener.reload(this);
        }
    }

    @Override
    public Stream<PackResources> listPacks() {
        return this.resources.listPacks();
    }

    @Override
    public Optional<Resource> getResource(final Identifier id) {
        return this.resources.getResource(id);
    }

    @Override
    public List<Resource> getResourceStack(final Identifier id) {
        return this.resources.getResourceStack(id);
    }
}
