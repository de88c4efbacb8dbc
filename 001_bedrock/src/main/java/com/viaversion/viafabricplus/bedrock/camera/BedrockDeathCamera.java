/*
 * Drives the default death camera. tick counts game ticks while the player is dead, and the count
 * sets a field of view that widens over 120 ticks. pose orbits a boom at radius 8 and a 60-degree
 * polar angle, aimed from the player's yaw, and collision avoidance pulls the boom in. clear
 * discards the orbit and avoidance, so the next pose rebuilds them at the target.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import net.draberia.viabedrock.api.model.CameraAvoidance;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraOrbit;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.util.BedrockTrigonometry;

final class BedrockDeathCamera {
    private static final float RADIUS = 8.0f;
    private static final float POLAR = (float) (Math.PI / 3.0);
    private boolean active;
    /**
     * Ticks since death; stored as a short and read back through a short cast.
     */
    private short ticks;
    private CameraOrbit orbit;
    private CameraAvoidance avoidance;

    /**
     * The first dead tick seeds the count from initialDeathTicks and later ones add one; any live
     * tick clears everything.
     */
    void tick(final boolean dead, final int initialDeathTicks) {
        if (!dead) {
            clear();
        } else if (active) {
            ticks++;
        } else {
            active = true;
            ticks = (short) initialDeathTicks;
        }
    }

    boolean active() {
        return active;
    }

    float fieldOfView(final float partialTick) {
        return fieldOfView(ticks, partialTick);
    }

    /**
     * Blends between the normal and the death field of view by the effect scale;
     * a scale of one yields the death field of view unchanged.
     */
    float projection(final float normalFov, final float effectScale, final float partialTick) {
        final float nativeFov = fieldOfView(partialTick);
        return effectScale == 1.0f
                ? nativeFov
                : normalFov + effectScale * (nativeFov - normalFov);
    }

    static float fieldOfView(final int deathTicks, final float partialTick) {
        // Progress runs from 0 to 1 over 120 ticks and eases by a quarter sine wave. At 60 ticks,
        // progress is 0.5, the sine is about 0.707, eased is about 0.283 and the FOV about 77; it
        // starts at 60 and ends at 84.
        final float progress = Math.clamp(((short) deathTicks + partialTick) / 120.0f, 0.0f, 1.0f);
        final float eased = 0.4f * BedrockTrigonometry.sine(progress * 1.5707964f);
        return (eased + 1.0f) * 60.0f;
    }

    CameraPose pose(
            final CameraPose.Vector eye,
            final float yaw,
            final float fov,
            final float delta,
            final CameraFollowRuntime.World world
    ) {
        // Orbit yaw is the player yaw minus 90 degrees, converted to radians, so a yaw of 90 gives
        // 0.
        final var target = new CameraOrbit.Target(
                RADIUS, (yaw - 90.0f) * 0.017453292f, POLAR);
        // Created on the first pose after clear, already at the target, so the boom does not swing
        // in.
        if (orbit == null) {
            orbit = new CameraOrbit(
                    new CameraOrbit.Settings(
                            0.0f, 0.0f, 0.0f, POLAR, POLAR, -3.1415927f, 3.1415927f, false, false),
                    new CameraOrbit.State(RADIUS, target.yaw(), POLAR, 0.0f, 0.0f, 0.0f),
                    target
            );
            avoidance = new CameraAvoidance(
                    CameraAvoidance.Settings.boom(), new CameraAvoidance.State(RADIUS, 0.0f));
        }
        orbit.target(target);
        // The death orbit takes no rotation input.
        orbit.input(0.0f, 0.0f);
        final CameraPose.Vector requested = orbit.advance(delta, eye, eye, Float.MAX_VALUE);
        // The avoidance step may pull the requested position toward the eye when blocks are in the
        // way.
        final CameraPose.Vector position = avoidance.advance(
                delta, eye, requested, RADIUS, 0.025f, world.insideSolidBlock(eye), null, world);
        // Pitch is fixed at 30 degrees, and the pose is tagged third person.
        return CameraPose.fromDegrees(
                position,
                30.0f,
                yaw,
                fov,
                CameraPositionState.Mode.THIRD_PERSON.ordinal()
        );
    }

    void clear() {
        active = false;
        ticks = 0;
        orbit = null;
        avoidance = null;
    }
}
