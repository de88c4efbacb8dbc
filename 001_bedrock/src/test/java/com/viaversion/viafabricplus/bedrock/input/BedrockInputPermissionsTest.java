/*
 * Checks that a server input-permission lock lasts only as long as its connection. The payload
 * type is registered once, a player and listener are connected, and a PlayerInputPermissions
 * holding only the JUMP mask goes through ClientNetworking.receive. After that, JUMP is not
 * allowed, and disconnecting resets current() to NONE.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockInputPermissionsTest {

    @Test
    void locksLastForTheirConnection() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        // The registry persists for the whole test run, so the types are only registered when no
        // earlier test has done it.
        if (PayloadTypeRegistry.clientboundPlay().get(InputPermissionsPayload.TYPE.id()) == null) BedrockInputPermissions.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        ClientNetworking.connect(listener, minecraft);
        final ByteBuf buffer = Unpooled.buffer();
        // The mask has only JUMP set; the assertion below shows a set bit locks that control.
        PlayerInputPermissions.TYPE.write(buffer, new PlayerInputPermissions(PlayerInputPermissions.Control.JUMP.mask()));
        assertTrue(ClientNetworking.receive(InputPermissionsPayload.TYPE.id(), ByteBufUtil.getBytes(buffer)));

        assertFalse(BedrockInputPermissions.current().allows(PlayerInputPermissions.Control.JUMP));
        ClientNetworking.disconnect();
        // Disconnecting forgets the lock, so a later connection starts from NONE.
        assertEquals(PlayerInputPermissions.NONE, BedrockInputPermissions.current());
    }
}
