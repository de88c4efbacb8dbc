// Stand-in for the game's net.minecraft.server.packs.repository.PackSource: where a pack came from.
package net.minecraft.server.packs.repository;

public interface PackSource {

    /**
     * These constants carry no behaviour here, while the game's sources also decorate pack names
     * and decide whether a pack is added automatically.
     */
    PackSource DEFAULT = new PackSource() {
    };
    /** Sent by the server of the current connection. */
    PackSource SERVER = new PackSource() {
    };
}
