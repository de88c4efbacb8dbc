// Stand-in for the game's net.minecraft.server.packs.PackType: the kind of a pack.
package net.minecraft.server.packs;

public enum PackType {
    /**
     * The game's enum also has SERVER_DATA, the type for data/ packs.
     */
    CLIENT_RESOURCES
}
