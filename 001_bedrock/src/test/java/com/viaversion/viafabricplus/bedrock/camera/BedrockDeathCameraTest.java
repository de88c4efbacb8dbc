/*
 * Checks the default death camera at the Bedrock target version. A player at zero health switches
 * it on at tickDeath. frame() then returns an orbit pose behind the eye, the perspective becomes
 * third person back, and the field of view starts at 60. Restoring health and ticking again
 * switches it off, and frame() returns null so the normal camera applies.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;

import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockDeathCameraTest {

    @Test
    void deathOrbitsTheCameraBehindTheEyeUntilRespawn() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player")));
        minecraft.player.setPos(0.0D, 64.0D, 0.0D);
        minecraft.player.setHealth(0.0F);
        // Clears the static camera state so nothing from an earlier test changes the death orbit.
        BedrockCameraPosition.clear();

        BedrockCameraPosition.tickDeath();
        assertTrue(BedrockCameraPosition.defaultDeathActive());
        assertEquals(CameraType.THIRD_PERSON_BACK, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));
        // The field of view starts at 60; the orbit sits 8 blocks out at 60 degrees from straight up,
        // behind a player facing +Z, pitched 30 degrees down.
        assertEquals(60.0F, BedrockCameraPosition.deathFieldOfView(0.0F, 70.0F, 1.0F), 1.0E-4F);
        final CameraPose normal = CameraPose.fromDegrees(new CameraPose.Vector(0.0F, 65.62F, 0.0F), 0.0F, 0.0F, 70.0F, 0);
        final CameraPose death = BedrockCameraPosition.frame(normal);
        final var eye = minecraft.player.getEyePosition(0.0F);
        // Worked offset: 8 blocks at 60 degrees from straight up gives y = 8 × cos 60 = 4 and a
        // horizontal 8 × sin 60 ≈ 6.928, pushed to -Z behind a player facing +Z, with x 0.
        final CameraPose.Vector offset = death.position().subtract(new CameraPose.Vector((float) eye.x, (float) eye.y, (float) eye.z));
        assertEquals(0.0F, offset.x(), 1.0E-3F);
        assertEquals(4.0F, offset.y(), 1.0E-3F);
        assertEquals(-6.928F, offset.z(), 1.0E-3F);
        // Pitch 30 is the downward look; yaw 0 and field of view 70 come from the normal pose, and
        // the mode is THIRD_PERSON.
        assertEquals(CameraPose.fromDegrees(death.position(), 30.0F, 0.0F, 70.0F, CameraPositionState.Mode.THIRD_PERSON.ordinal()), death);

        minecraft.player.setHealth(20.0F);
        BedrockCameraPosition.tickDeath();
        assertFalse(BedrockCameraPosition.defaultDeathActive());
        // Null means no override, so the caller keeps its own camera.
        assertNull(BedrockCameraPosition.frame(normal));
    }
}
