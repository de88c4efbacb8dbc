// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket: the player died, with the death message.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundPlayerCombatKillPacket(int playerId, Component message) implements Packet<Object> {
}
