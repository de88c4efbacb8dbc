// Stand-in for the game's net.minecraft.client.multiplayer.TransferState.
package net.minecraft.client.multiplayer;

/** State carried over when a server transfers the client to another server. */
public class TransferState {
}
