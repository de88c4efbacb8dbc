// Stand-in for the game's net.minecraft.network.protocol.common.ServerboundCustomClickActionPacket: a custom action with an optional NBT payload.
package net.minecraft.network.protocol.common;

import java.util.Optional;

import net.minecraft.nbt.Tag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.Identifier;

public record ServerboundCustomClickActionPacket(Identifier id, Optional<Tag> payload) implements Packet<Object> {
}
