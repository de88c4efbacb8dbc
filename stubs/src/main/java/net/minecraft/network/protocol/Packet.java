// Stand-in for the game's net.minecraft.network.protocol.Packet: a packet handled by a listener of type T.
package net.minecraft.network.protocol;

/**
 * Declares no methods in this stub, while the game's Packet also reports its packet type and
 * handles itself on a listener.
 */
public interface Packet<T> {
}
