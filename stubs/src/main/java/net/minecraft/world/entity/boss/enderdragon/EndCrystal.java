// Stand-in for the game's net.minecraft.world.entity.boss.enderdragon.EndCrystal.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {

    /**
     * Plain fields in this stub; the game keeps both in synced entity data.
     */
    private BlockPos beamTarget;
    private boolean showsBottom = true;

    public EndCrystal(final EntityType<? extends EndCrystal> type, final Level level) {
        super(type, level);
    }

    public BlockPos getBeamTarget() {
        return this.beamTarget;
    }

    public void setBeamTarget(final BlockPos beamTarget) {
        this.beamTarget = beamTarget;
    }

    public boolean showsBottom() {
        return this.showsBottom;
    }

    public void setShowBottom(final boolean showsBottom) {
        this.showsBottom = showsBottom;
    }
}
