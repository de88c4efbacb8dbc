// Stand-in for the game's net.minecraft.network.protocol.game.ClientboundMoveEntityPacket: a relative entity move and/or turn.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/**
 * This stub stores no position deltas, even when hasPosition is true. The game's packet carries
 * the relative move as short x, y and z deltas with getters for them.
 */
public class ClientboundMoveEntityPacket implements Packet<Object> {

    private final int entityId;
    private final float yRot;
    private final float xRot;
    private final boolean onGround;
    private final boolean hasRotation;
    private final boolean hasPosition;

    public ClientboundMoveEntityPacket(final int entityId, final float yRot, final float xRot, final boolean onGround, final boolean hasRotation,
                                       final boolean hasPosition) {
        this.entityId = entityId;
        this.yRot = yRot;
        this.xRot = xRot;
        this.onGround = onGround;
        this.hasRotation = hasRotation;
        this.hasPosition = hasPosition;
    }

    public Entity getEntity(final Level level) {
        return level.getEntity(this.entityId);
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }

    public boolean isOnGround() {
        return this.onGround;
    }

    public boolean hasRotation() {
        return this.hasRotation;
    }

    public boolean hasPosition() {
        return this.hasPosition;
    }
}
