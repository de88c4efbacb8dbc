// Stand-in for the game's net.minecraft.client.Camera.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Where the view is and where it looks. (Callers compare mixin instances with it, so it is an interface here.) */
public interface Camera {
    boolean isInitialized();

    Vec3 position();

    float xRot();

    float yRot();

    Vector3fc forwardVector();

    float getFov();

    FogType getFluidInCamera();

    default BlockPos blockPosition() {
        return BlockPos.containing(this.position());
    }

    /** The game's camera, placed each frame from the camera entity. */
    final class Main implements Camera {
        private Vec3 position = Vec3.ZERO;
        private float xRot;
        private float yRot;
        private float fov = 70.0F;
        private boolean initialized;
        private FogType fluidInCamera = FogType.NONE;
        private final Vector3f forward = new Vector3f(0.0F, 0.0F, 1.0F);

        /** Places the camera; yaw and pitch are in degrees as entities use them. */
        public void setup(final Vec3 position, final float yRot, final float xRot, final float fov, final FogType fluid) {
            this.position = position;
            this.yRot = yRot;
            this.xRot = xRot;
            this.fov = fov;
            this.fluidInCamera = fluid;
            this.initialized = true;
            final double yaw = Math.toRadians(yRot);
            final double pitch = Math.toRadians(xRot);
            this.forward.set((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch)));
        }

        @Override
        public boolean isInitialized() {
            return this.initialized;
        }

        @Override
        public Vec3 position() {
            return this.position;
        }

        @Override
        public float xRot() {
            return this.xRot;
        }

        @Override
        public float yRot() {
            return this.yRot;
        }

        @Override
        public Vector3fc forwardVector() {
            return this.forward;
        }

        @Override
        public float getFov() {
            return this.fov;
        }

        @Override
        public FogType getFluidInCamera() {
            return this.fluidInCamera;
        }
    }
}
