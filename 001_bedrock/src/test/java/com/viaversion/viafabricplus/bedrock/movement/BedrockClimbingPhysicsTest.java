/*
 * Checks when BedrockClimbingPhysics applies to a local player and which vertical speeds its two
 * helpers return. applies is false in open air and true once a ladder fills the player's block. It
 * is false again while the player is flying. beforeMovement and afterGravity take a vertical speed
 * and flags, and they need no player.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;

import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockClimbingPhysicsTest {

    @Test
    void ladderClimbsOnJumpOrWallAndCapsDescent() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final LocalPlayer player = new LocalPlayer(minecraft, level,
            new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player")));
        minecraft.player = player;
        minecraft.setCameraEntity(null);
        // The feet are at the centre of block (0, 64, 0), where the ladder is placed next.
        player.setPos(0.5, 64.0, 0.5);
        assertFalse(BedrockClimbingPhysics.applies(player));
        level.setBlock(new BlockPos(0, 64, 0), Blocks.LADDER.defaultBlockState());
        assertTrue(BedrockClimbingPhysics.applies(player));
        player.getAbilities().flying = true;
        assertFalse(BedrockClimbingPhysics.applies(player));

        // With the first flag set, a fall of -0.3 becomes a climb of 0.2; with only the second set
        // it becomes 0; with neither, the descent is capped at -0.15 instead of -0.3.
        assertEquals(0.2F, BedrockClimbingPhysics.beforeMovement(-0.3, true, true));
        assertEquals(0.0, BedrockClimbingPhysics.beforeMovement(-0.3, false, true));
        assertEquals(-0.15F, BedrockClimbingPhysics.beforeMovement(-0.3, false, false));
        // After gravity, the flag replaces -0.0784 with 0.2, and without it the speed passes
        // through unchanged.
        assertEquals(0.2F, BedrockClimbingPhysics.afterGravity(-0.0784, true));
        assertEquals(-0.0784, BedrockClimbingPhysics.afterGravity(-0.0784, false));
    }
}
