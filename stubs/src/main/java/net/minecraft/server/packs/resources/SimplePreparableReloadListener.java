// Stand-in for the game's net.minecraft.server.packs.resources.SimplePreparableReloadListener: prepares a value from the packs, then applies it.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {

    protected abstract T prepare(ResourceManager resources, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager resources, ProfilerFiller profiler);

    @Override
    public void reload(final ResourceManager resources) {
        // Runs prepare and apply back to back on the caller's thread, while the game prepares
        // off-thread.
        this.apply(this.prepare(resources, ProfilerFiller.INACTIVE), resources, ProfilerFiller.INACTIVE);
    }
}
