// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundInteractPacket: the player attacks or uses an
// entity; the stand-in builds the attack only.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;

public record ServerboundInteractPacket(int entityId, boolean usingSecondaryAction) implements Packet<Object> {

    /** An attack on the entity, sneaking or not. */
    public static ServerboundInteractPacket createAttackPacket(final Entity entity, final boolean usingSecondaryAction) {
        return new ServerboundInteractPacket(entity.getId(), usingSecondaryAction);
    }
}
