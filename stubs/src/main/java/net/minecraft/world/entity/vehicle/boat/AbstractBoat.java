// Stand-in for the game's net.minecraft.world.entity.vehicle.boat.AbstractBoat: a boat steered by its first passenger.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public abstract class AbstractBoat extends Entity {

    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;

    protected AbstractBoat(final EntityType<? extends AbstractBoat> type, final Level level) {
        super(type, level);
    }

    /** The paddle keys of the controlling passenger. */
    public void setInput(final boolean left, final boolean right, final boolean up, final boolean down) {
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = up;
        this.inputDown = down;
    }

    public enum Status {
        IN_WATER,
        UNDER_WATER,
        UNDER_FLOWING_WATER,
        ON_LAND,
        IN_AIR
    }
}
