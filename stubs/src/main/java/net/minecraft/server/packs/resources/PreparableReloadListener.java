// Stand-in for the game's net.minecraft.server.packs.resources.PreparableReloadListener: reloads its state from the packs.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {

    /**
     * Reloading is one synchronous call here, while the game's listener reloads asynchronously
     * through a preparation barrier and executors.
     */
    void reload(ResourceManager resources);
}
