// Stand-in for the game's net.minecraft.network.protocol.game.VecDeltaCodec: the base that relative entity moves are added to.
package net.minecraft.network.protocol.game;

import net.minecraft.world.phys.Vec3;

public final class VecDeltaCodec {

    private Vec3 base = Vec3.ZERO;

    public Vec3 getBase() {
        return this.base;
    }

    /**
     * Only the base is held here, while the game's class also encodes and decodes the deltas
     * against it.
     */
    public void setBase(final Vec3 base) {
        this.base = base;
    }
}
