// Stand-in for the game's default entity interpolation: reaches the target in equal steps over three ticks.
package net.minecraft.world.entity;

import net.minecraft.core.PositionAndRotation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

final class SteppedInterpolation implements InterpolationHandler {

    private static final int STEPS = 3;

    private final Entity entity;
    private final InterpolationTracker tracker = new InterpolationTracker();
    private PositionAndRotation target;

    SteppedInterpolation(final Entity entity) {
        this.entity = entity;
    }

    @Override
    public PositionAndRotation target() {
        return this.target;
    }

    @Override
    public boolean interpolateTo(final PositionPath path, final float yRot, final float xRot, final boolean hasRotation) {
        this.target = new PositionAndRotation(path.endPosition(), hasRotation ? yRot : this.entity.getYRot(), hasRotation ? xRot : this.entity.getXRot());
        this.tracker.steps = STEPS;
        return true;
    }

    @Override
    public InterpolationTracker interpolationTracker() {
        return this.tracker;
    }

    @Override
    public void applyPredictedMovement(final Vec3 movement) {
        if (this.target != null) {
            this.target = new PositionAndRotation(this.target.position().add(movement), this.target.yRot(), this.target.xRot());
        }
    }

    @Override
    public boolean hasActiveInterpolation() {
        return this.tracker.steps > 0;
    }

    @Override
    public void interpolate() {
        if (this.tracker.steps <= 0) {
            return;
        }
        final double share = 1.0D / this.tracker.steps--;
        final Vec3 from = this.entity.position();
        final Vec3 to = this.target.position();
        this.entity.setPos(from.x + (to.x - from.x) * share, from.y + (to.y - from.y) * share, from.z + (to.z - from.z) * share);
        this.entity.setYRot(this.entity.getYRot() + Mth.wrapDegrees(this.target.yRot() - this.entity.getYRot()) * (float) share);
        this.entity.setXRot(this.entity.getXRot() + (this.target.xRot() - this.entity.getXRot()) * (float) share);
    }

    @Override
    public void cancel() {
        this.tracker.steps = 0;
        this.target = null;
    }
}
