/*
 * Checks the headroom that BedrockPlayerPosture measures under a low ceiling. A full block's
 * underside sits 1.6 above the player's feet. space must report no room to stand but room to
 * sneak, and the swimming pose must still fit.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.mojang.authlib.GameProfile;

import java.util.Map;
import java.util.UUID;

import net.draberia.viabedrock.api.model.PlayerPosture;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockPlayerPostureTest {

    @Test
    void lowCeilingLeavesRoomToSneakButNotToStand() {
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final LocalPlayer player = new LocalPlayer(minecraft, level,
            new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player")));
        // The ceiling's underside is 1.6 above the feet.
        level.setBlock(new BlockPos(0, 1, 0), new Block(Shapes.block(), FluidState.EMPTY, Map.of()).defaultBlockState());
        // The block at y 1 has its underside at y 1, and the feet at -0.6 leave 1 - (-0.6) = 1.6
        // of height.
        player.setPos(0.5, -0.6, 0.5);

        // First field false and second true: too low to stand, enough to sneak.
        assertEquals(new PlayerPosture.Space(false, true), BedrockPlayerPosture.space(player));
        assertTrue(BedrockPlayerPosture.fits(player, Pose.SWIMMING));
    }
}
