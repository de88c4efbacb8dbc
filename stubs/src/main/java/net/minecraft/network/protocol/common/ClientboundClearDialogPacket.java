// Stand-in for the game's net.minecraft.network.protocol.common.ClientboundClearDialogPacket: closes the server's dialog.
package net.minecraft.network.protocol.common;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearDialogPacket() implements Packet<Object> {
}
