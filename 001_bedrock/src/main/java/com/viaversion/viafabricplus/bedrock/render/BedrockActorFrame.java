/*
 * Holds per-frame inputs for an actor's animation: elapsed seconds, body yaw, and the offset to
 * the camera. `input` exposes these as named queries, including a callable `rotation_to_camera`.
 * It then merges the native state of the actor, whose keys override the built-in ones on a clash.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorQueries;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.api.model.NativeActorMessage;

public record BedrockActorFrame(
    float seconds,
    float bodyYaw,
    double cameraOffsetX,
    double cameraOffsetY,
    double cameraOffsetZ
) {
    public BedrockActorAnimation.Frame input(final NativeActorMessage.Snapshot actor) {
        final Map<String, Object> queries = new HashMap<>();
        queries.put("body_y_rotation", this.bodyYaw);
        queries.put("life_time", this.seconds);
        // Returns 0 unless called with exactly one numeric axis; the number is truncated to an int
        // axis.
        queries.put("rotation_to_camera", (BedrockActorAnimation.Query) args -> {
            final float result = args.size() == 1 && args.getFirst() instanceof Number axis
                ? this.rotationToCamera(axis.intValue())
                : 0F;
            return result;
        });
        if (actor != null) queries.putAll(BedrockActorQueries.nativeState(actor));
        return new BedrockActorAnimation.Frame(queries, Map.of());
    }

    /**
     * Axis 1 gives the horizontal angle of the normalized offset minus 90 degrees; axis 0 gives
     * the negated elevation. Other axes return 0. For example, an offset of (0, 0, 1) gives
     * atan2(1, 0) = 90, so axis 1 yields 0.
     */
    public float rotationToCamera(final int axis) {
        if (axis < 0 || axis > 1) return 0F;
        final double length = Math.sqrt(
            this.cameraOffsetX * this.cameraOffsetX
                + this.cameraOffsetY * this.cameraOffsetY
                + this.cameraOffsetZ * this.cameraOffsetZ
        );
        // An offset shorter than 0.0001 becomes the zero vector, which gives 0 for axis 0 and -90
        // for axis 1 instead of dividing by a near-zero length.
        final double x = length < 0.0001D ? 0D : this.cameraOffsetX / length;
        final double y = length < 0.0001D ? 0D : this.cameraOffsetY / length;
        final double z = length < 0.0001D ? 0D : this.cameraOffsetZ / length;
        return axis == 1
            ? (float) Math.toDegrees(Math.atan2(z, x)) - 90F
            : (float) -Math.toDegrees(Math.atan2(y, Math.sqrt(x * x + z * z)));
    }
}
