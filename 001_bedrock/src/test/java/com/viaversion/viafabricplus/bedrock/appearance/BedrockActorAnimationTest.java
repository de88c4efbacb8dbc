/*
 * Samples the classic walk animation at time 1.0 with fixed movement and target-rotation query
 * values, then checks that the arms swing opposite ways and the head follows the target rotation.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BedrockActorAnimationTest {

    @Test
    void walkingSwingsTheArmsOppositeWays() {
        final BedrockActorAnimation.Playback player = BedrockClassicAssets.animations(BedrockClassicOptions.EMPTY).join().playback();
        final Map<String, BedrockBoneAnimation.Transform> pose = player.sample(1.0F, new BedrockActorAnimation.Frame(Map.of(
                "modified_distance_moved", 0.1F, "modified_move_speed", 1.0F, "target_x_rotation", 10.0F, "target_y_rotation", 20.0F), Map.of()));

        // "-math.cos(...)" negates the call's result, not the function.
        assertEquals(-pose.get("leftarm").rotation().x(), pose.get("rightarm").rotation().x(), 1.0E-4F);
        // With these query values at time 1.0 the left arm's pitch comes out at 79.82 degrees,
        // held to within 0.01.
        assertEquals(79.82F, pose.get("leftarm").rotation().x(), 0.01F);
        // The head takes target_x_rotation and target_y_rotation as its pitch and yaw directly,
        // with zero roll.
        assertEquals(new BedrockBoneAnimation.Vector(10.0F, 20.0F, 0.0F), pose.get("head").rotation());
    }
}
