/*
 * Overrides the main camera after vanilla aligns it, using server-driven Bedrock camera poses and
 * camera shake. The head hook gives BedrockCameraPosition.beginFrame the partial tick. The tail
 * hook packs vanilla's position, angles, fov and perspective into a CameraPose for
 * BedrockCameraPosition.frame, and a non-null result replaces rotation, position and the detached
 * flag. BedrockCameraShake.advance then moves the shake timeline on, and when shake is enabled,
 * its rotational and positional offsets are added on top. Because HEAD runs before TAIL in each
 * main-camera alignWithEntity call, beginFrame always precedes frame.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraPosition;
import com.viaversion.viafabricplus.bedrock.camera.BedrockCameraShake;

import net.minecraft.client.Camera;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.CameraShakeTimeline;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Camera.class)
public abstract class MixinBedrockCameraShake {
    @Shadow private float xRot;
    @Shadow private float yRot;
    @Shadow private Vec3 position;
    /**
     * Written from the server pose's rendering mode, so the third-person body rendering follows
     * the server rather than the player's perspective setting.
     */
    @Shadow private boolean detached;
    @Shadow private float fov;

    @Shadow protected abstract void setRotation(float yRot, float xRot);

    @Shadow protected abstract void setPosition(Vec3 position);

    @Inject(method = "alignWithEntity", at = @At("HEAD"))
    private void prepareServerPose(final float partialTick, final CallbackInfo ci) {
        // Only the main camera starts a pose frame.
        if (this != Minecraft.getInstance().gameRenderer.mainCamera()) {
            return;
        }

        BedrockCameraPosition.beginFrame(partialTick);
    }

    @Inject(method = "alignWithEntity", at = @At("TAIL"))
    private void applyServerShake(final float partialTick, final CallbackInfo ci) {
        if (this != Minecraft.getInstance().gameRenderer.mainCamera()) {
            return;
        }

        // Vanilla perspective maps to the protocol mode ordinal: first person, front-facing third
        // person, and every other camera type as plain third person.
        final CameraPose normalPose = CameraPose.fromDegrees(
                new CameraPose.Vector((float) position.x, (float) position.y, (float) position.z),
                xRot,
                yRot,
                fov,
                Minecraft.getInstance().options.getCameraType() == CameraType.FIRST_PERSON
                        ? CameraPositionState.Mode.FIRST_PERSON.ordinal()
                        : Minecraft.getInstance().options.getCameraType() == CameraType.THIRD_PERSON_FRONT
                        ? CameraPositionState.Mode.THIRD_PERSON_FRONT.ordinal()
                        : CameraPositionState.Mode.THIRD_PERSON.ordinal()
        );
        final CameraPose pose = BedrockCameraPosition.frame(normalPose);
        // A null pose keeps vanilla's alignment; shake below still applies to it.
        if (pose != null) {
            // Dividing by the radians-per-degree constant gives degrees; yaw is mirrored as 180
            // minus the value and pitch is negated, so a y angle of 0 gives a Java yaw of 180.
            final CameraPose.Vector angles = pose.orientation().angles();
            // Pose angles are in radians
            setRotation(180.0F - angles.y() / 0.017453292F, -angles.x() / 0.017453292F);
            setPosition(new Vec3(pose.position().x(), pose.position().y(), pose.position().z()));
            // Boom, free and both third-person modes detach the camera; any other mode, such as
            // first person, keeps it attached.
            detached = pose.renderingMode() == CameraPositionState.Mode.BOOM.ordinal()
                    || pose.renderingMode() == CameraPositionState.Mode.FREE.ordinal()
                    || pose.renderingMode() == CameraPositionState.Mode.THIRD_PERSON.ordinal()
                    || pose.renderingMode() == CameraPositionState.Mode.THIRD_PERSON_FRONT.ordinal();
        }

        // Called on every main-camera frame before the enabled check, so the timeline keeps
        // advancing while shake is switched off.
        final CameraShakeTimeline timeline = BedrockCameraShake.advance();
        if (!BedrockCameraShake.enabled()) {
            return;
        }

        final CameraShakeState.Snapshot state = timeline.snapshot();
        // Rotational offset 1 is in radians; its y part is added to yaw and its x part to pitch
        // after conversion to degrees.
        if (state.rotational() > 0.0F) {
            final CameraShakeTimeline.Offset rotation = timeline.offset(1);
            final float degreesPerRadian = 180.0F / (float) Math.PI;
            setRotation(yRot + rotation.y() * degreesPerRadian, xRot + rotation.x() * degreesPerRadian);
        }

        // Positional offset 0 is added straight onto the already overridden position.
        if (state.positional() > 0.0F) {
            final CameraShakeTimeline.Offset offset = timeline.offset(0);
            setPosition(position.add(offset.x(), offset.y(), offset.z()));
        }
    }
}
