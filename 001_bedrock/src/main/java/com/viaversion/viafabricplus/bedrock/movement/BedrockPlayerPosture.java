/*
 * Tests whether the player's body would fit standing and crouching at its current position, for
 * the posture space reported through the model. The heights are the fixed Bedrock values here, not
 * the entity's own dimensions; only the width comes from the entity.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.PlayerPosture;

/// Bedrock body heights for the posture fit test.
public final class BedrockPlayerPosture {
    private static final float STANDING_HEIGHT = 1.8F;
    private static final float SNEAKING_HEIGHT = 1.5F;
    private static final float CRAWLING_HEIGHT = 0.6F;
    /**
     * Shrinks the test box on every side, so a body resting flush on a floor or against a wall
     * does not count as touching it.
     */
    private static final double INSET = 1.0E-7;

    private BedrockPlayerPosture() {}

    public static PlayerPosture.Space space(final Player player) {
        return new PlayerPosture.Space(fits(player, Pose.STANDING), fits(player, Pose.CROUCHING));
    }

    /**
     * Whether a body of the pose's Bedrock height, at the player's feet and in float precision,
     * touches no collider. Example: under a ceiling 1.6 above the feet a sneaking body fits and a
     * standing one does not. Poses other than standing and crouching use the crawling height.
     */
    public static boolean fits(final Player player, final Pose pose) {
        final float height = switch (pose) {
            case STANDING -> STANDING_HEIGHT;
            case CROUCHING -> SNEAKING_HEIGHT;
            default -> CRAWLING_HEIGHT;
        };
        final float half = player.getBbWidth() * 0.5F;
        // Coordinates are narrowed to float first, so the box sits where a float position would
        // put it rather than at the exact double position.
        final float x = (float) player.getX();
        final float y = (float) player.getY();
        final float z = (float) player.getZ();
        final AABB body = new AABB(x - half, y, z - half, x + half, y + height, z + half).deflate(INSET);
        for (final VoxelShape shape : player.level().getCollisions(player, body)) {
            // Each shape is split into its boxes and each box is tested against the body, so a
            // shape counts only where one of its parts overlaps.
            if (shape.toAabbs().stream().anyMatch(body::intersects)) {
                return false;
            }
        }
        return true;
    }
}
