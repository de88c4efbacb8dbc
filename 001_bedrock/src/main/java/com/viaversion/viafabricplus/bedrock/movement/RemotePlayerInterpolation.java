/*
 * Turns received remote-player movement messages into per-tick eye position, pitch, yaw and
 * head-yaw values. receive sets a target and a step count for each of the three channels according
 * to the message mode. tick moves each channel 1/steps of the remaining gap toward its target and
 * lands exactly on it when one step is left. A forced segment blocks later segments until its
 * position steps run out. Meanwhile a single queued slot holds the newest segment, and tick
 * promotes it once the forced run ends.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.draberia.viabedrock.api.model.RemotePlayerMovement;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class RemotePlayerInterpolation {
    private Position3f target;
    private Position3f rotation;
    private int positionSteps;
    private int rotationSteps;
    private int headSteps;
    private float headTarget;
    private boolean mustComplete;
    private Queued queued;

    /**
     * Dispatches on the mode value. Modes 1 and 2 drop all targets and keep only the head yaw.
     * Mode 3 retargets the head. Mode 0 starts a three-step run on every channel, and mode -1
     * starts a timed position run. Any other mode clears everything, the queue included.
     */
    public void receive(final RemotePlayerMovement movement) {
        if (movement.mode() == 1 || movement.mode() == 2) {
            this.resetTargets();
            this.headTarget = movement.rotation().z();
        } else if (movement.mode() == 3) {
            this.headTarget = movement.rotation().z();
            // The head is paced to the longer remaining run. With 5 position steps and 2 rotation
            // steps left, the head gets 5 steps and ends on the same tick as the body.
            this.headSteps = Math.max(this.positionSteps, this.rotationSteps);
        } else if (movement.mode() == 0) {
            this.target = movement.position();
            this.rotation = movement.rotation();
            this.positionSteps = 3;
            this.rotationSteps = 3;
            this.headTarget = movement.rotation().z();
            this.headSteps = 3;
        } else if (movement.mode() == -1) {
            // Durations below 3, compared as unsigned, are raised to 3, so a duration of 1 still
            // spreads the move over three ticks.
            final int steps = Long.compareUnsigned(movement.duration(), 3L) < 0 ? 3 : (int) movement.duration();
            // Flag bit value 8 marks the segment as forced.
            final boolean forced = (movement.flags() & 8) != 0;
            // A forced segment must finish before the next one starts, so later segments are queued
            if (this.mustComplete && this.positionSteps != 0 && !forced) {
                // Only one segment is kept; a later one arriving while this waits replaces it.
                this.queued = new Queued(movement.position(), movement.rotation(), steps);
            } else {
                this.target = movement.position();
                this.positionSteps = steps;
                // A non-forced segment also clears the flag, so the next segment replaces it at
                // once rather than queueing.
                this.mustComplete = forced;
                this.queued = null;
            }
            // Rotation and head restart a three-step run even when the position segment was
            // queued.
            this.rotation = movement.rotation();
            this.rotationSteps = 3;
            this.headTarget = movement.rotation().z();
            this.headSteps = 3;
        } else {
            this.clear();
        }
    }

    /**
     * Advances each active channel one tick from the values the caller passes in. The caller must
     * write the result back, since the next call starts again from what it is given. clearMotion
     * is true when a position step was taken.
     */
    public Step tick(
        final Position3f eye,
        final float pitch,
        final float yaw,
        final float previousPitch,
        final float previousYaw,
        final float headYaw
    ) {
        final boolean clearMotion = this.positionSteps > 0;
        // With a fixed target the steps are equal: from x=0 toward 9 with 3 steps gives 3, then 6,
        // then exactly 9 once one step is left.
        final Position3f position = this.positionSteps > 0
            ? this.positionSteps == 1 ? this.target : new Position3f(
                eye.x() + (this.target.x() - eye.x()) * (1.0f / this.positionSteps),
                eye.y() + (this.target.y() - eye.y()) * (1.0f / this.positionSteps),
                eye.z() + (this.target.z() - eye.z()) * (1.0f / this.positionSteps)
            ) : eye;
        if (this.positionSteps > 0) {
            this.positionSteps--;
        }

        float newPitch = pitch;
        float newYaw = yaw;
        float newPreviousPitch = previousPitch;
        float newPreviousYaw = previousYaw;
        if (this.rotationSteps > 0) {
            final float rawPitch = this.rotationSteps == 1
                ? this.rotation.x()
                : pitch + wrap(this.rotation.x() - pitch) * (1.0f / this.rotationSteps);
            final float rawYaw = this.rotationSteps == 1
                ? this.rotation.y()
                : yaw + wrap(this.rotation.y() - yaw) * (1.0f / this.rotationSteps);
            newPitch = wrap(rawPitch);
            newYaw = wrap(rawYaw);
            // When wrapping moves the new angle by a full turn, the previous angle is shifted by
            // the same amount. The pair then still differs by a small turn instead of by 360.
            newPreviousPitch = wrap(previousPitch + (newPitch - rawPitch));
            newPreviousYaw = wrap(previousYaw + (newYaw - rawYaw));
            this.rotationSteps--;
        }

        float newHeadYaw = headYaw;
        if (this.headSteps > 0) {
            newHeadYaw = this.headSteps == 1
                ? this.headTarget
                : headYaw + wrap(this.headTarget - headYaw) * (1.0f / this.headSteps);
            this.headSteps--;
        }

        if (this.queued != null) {
            // While the forced run continues, the queued segment loses one step per tick but never
            // drops below 1 (5 becomes 4, while 2 and 1 both become 1).
            if (this.mustComplete && this.positionSteps != 0) {
                this.queued = new Queued(
                    this.queued.position,
                    this.queued.rotation,
                    Math.max(2, this.queued.steps) - 1
                );
            } else {
                // Promotion happens on the tick the forced run took its last step. Rotation gets
                // the same step count as position, and the head channel stops.
                this.target = this.queued.position;
                this.rotation = this.queued.rotation;
                this.positionSteps = this.queued.steps;
                this.rotationSteps = this.queued.steps;
                this.headTarget = 0.0f;
                this.headSteps = 0;
                this.mustComplete = false;
                this.queued = null;
            }
        }

        return new Step(position, newPitch, newYaw, newPreviousPitch, newPreviousYaw, newHeadYaw, clearMotion);
    }

    public boolean active() {
        return this.positionSteps != 0
            || this.rotationSteps != 0
            || this.headSteps != 0
            || this.queued != null;
    }

    public Position3f target() {
        return this.target;
    }

    public Position3f rotation() {
        return this.rotation;
    }

    public void clear() {
        this.resetTargets();
        this.queued = null;
    }

    private void resetTargets() {
        this.target = null;
        this.rotation = null;
        this.positionSteps = 0;
        this.rotationSteps = 0;
        this.headSteps = 0;
        this.headTarget = 0.0f;
        this.mustComplete = false;
    }

    /**
     * Maps any angle into [-180, 180): 190 becomes -170, -190 becomes 170 and 180 becomes -180.
     * The negative fix-up is needed because Java's % keeps the sign of the dividend.
     */
    static float wrap(final float value) {
        float result = (value + 180.0f) % 360.0f;
        if (result < 0.0f) {
            result += 360.0f;
        }

        return result - 180.0f;
    }

    /**
     * One pending segment waiting for a forced run to end.
     */
    private record Queued(Position3f position, Position3f rotation, int steps) {
    }

    /**
     * One tick's output. previousPitch and previousYaw are the prior-tick angles shifted to match
     * any wrap of the new ones.
     */
    public record Step(
        Position3f position,
        float pitch,
        float yaw,
        float previousPitch,
        float previousYaw,
        float headYaw,
        boolean clearMotion
    ) {
    }
}
