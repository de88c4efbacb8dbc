// Stand-in for the game's net.minecraft.world.entity.monster.Shulker.
package net.minecraft.world.entity.monster;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Shulker extends LivingEntity {

    /**
     * A plain field here; the game keeps the attach face in synced entity data.
     */
    private Direction attachFace = Direction.DOWN;
    private float peekAmount;
    private float peekAmountO;

    public Shulker(final EntityType<? extends Shulker> type, final Level level) {
        super(type, level);
    }

    public Direction getAttachFace() {
        return this.attachFace;
    }

    public void setAttachFace(final Direction attachFace) {
        this.attachFace = attachFace;
    }

    /** How far the lid is open (0-1), interpolated since the last tick. */
    public float getClientPeekAmount(final float partialTick) {
        return this.peekAmountO + (this.peekAmount - this.peekAmountO) * partialTick;
    }

    public void setPeekAmount(final float peekAmount) {
        this.peekAmountO = this.peekAmount;
        this.peekAmount = peekAmount;
    }
}
