/*
 * Checks BedrockCameraFov's static state. set with zero ease time replaces the projected value
 * outright, clearing over ten seconds starts from the shown 90 and has moved only slightly, and
 * clearing with zero time returns the caller's own 70.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockCameraFovTest {

    @Test
    void serverFieldOfViewReplacesTheProjectionAndEasesTowardsIt() {
        BedrockCameraFov.set(90.0F, 0.0F);
        assertEquals(90.0F, BedrockCameraFov.project(70.0F, 70.0F));
        // Clearing over ten seconds starts from the shown value and has barely moved yet.
        BedrockCameraFov.set(null, 10.0F);
        final float eased = BedrockCameraFov.project(70.0F, 90.0F);
        assertTrue(eased <= 90.0F && eased > 89.0F, String.valueOf(eased));
        BedrockCameraFov.set(null, 0.0F);
        assertEquals(70.0F, BedrockCameraFov.project(70.0F, 90.0F));
    }
}
