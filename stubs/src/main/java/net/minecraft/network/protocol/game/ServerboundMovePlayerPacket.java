// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundMovePlayerPacket.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public final class ServerboundMovePlayerPacket {

    private ServerboundMovePlayerPacket() {
    }

    /** The player's position and rotation. */
    public record PosRot(double x, double y, double z, float yRot, float xRot, boolean onGround, boolean horizontalCollision) implements Packet<Object> {
    }
}
