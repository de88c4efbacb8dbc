/*
 * Drives the camera, field-of-view, shake and locator-bar handlers the way a server payload would.
 * Each model is encoded with its ViaVersion Type and the bytes go to ClientNetworking.receive on
 * the model's channel. Every test gets a fresh level, player and packet listener, connected before
 * and disconnected after, and runAllTasks drains work queued for the client thread. The assertions
 * then read the static Bedrock camera and HUD classes that the handlers update.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ClientStart;
import com.viaversion.viafabricplus.bedrock.hud.BedrockLocatorBar;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.CameraEase;
import net.draberia.viabedrock.api.model.CameraFollowState;
import net.draberia.viabedrock.api.model.CameraFovState;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraPositionState;
import net.draberia.viabedrock.api.model.CameraShakeState;
import net.draberia.viabedrock.api.model.LocatorBarSnapshot;
import net.draberia.viabedrock.api.model.LocatorBarWaypoint;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockCameraPayloadsTest {

    private final Minecraft minecraft = Minecraft.getInstance();

    @BeforeEach
    void connect() {
        ClientStart.client();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(this.minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        this.minecraft.level = level;
        this.minecraft.player = new LocalPlayer(this.minecraft, level, listener);
        ClientNetworking.connect(listener, this.minecraft);
        // Runs the tasks queued by connecting so the connection is fully set up before a test
        // delivers payloads.
        this.minecraft.runAllTasks();
    }

    @AfterEach
    void disconnect() {
        ClientNetworking.disconnect();
        this.minecraft.runAllTasks();
    }

    @Test
    void cameraPayloadPlacesTheServerCamera() {
        // A free camera at 1 80 2 with rotations 30 and 90; the test checks only the position and
        // mode that frame() returns.
        receive(CameraPositionState.CHANNEL, CameraPositionState.TYPE, new CameraPositionState(0L, CameraPositionState.Mode.FREE, false, 0.0F,
            CameraEase.LINEAR, false, new CameraPose.Vector(1.0F, 80.0F, 2.0F), 30.0F, 90.0F));

        // With a free server camera, frame() ignores the vanilla position 0 64 0 and returns the
        // server's pose instead.
        final CameraPose pose = BedrockCameraPosition.frame(CameraPose.fromDegrees(new CameraPose.Vector(0.0F, 64.0F, 0.0F), 0.0F, 0.0F, 70.0F, 1));
        assertEquals(new CameraPose.Vector(1.0F, 80.0F, 2.0F), pose.position());
        assertEquals(CameraPositionState.Mode.FREE.ordinal(), pose.renderingMode());
    }

    @Test
    void followCameraOrbitsWithTheMouseTurn() throws InterruptedException {
        final UUID lifetime = UUID.randomUUID();
        // The actor snapshot uses the local player's own UUID and arrives before the camera
        // payloads.
        receive(NativeActorMessage.COLOR_CHANNEL, NativeActorMessage.COLOR_TYPE, new NativeActorMessage.Snapshot(this.minecraft.player.getUUID(), lifetime, true, 1L,
            "minecraft:player", "", 1.0F, Set.of(), 0, 0, null, Map.of(), 1L, 0L, Map.of(), new NativeActorMessage.Colors(0, 0)));
        receive(CameraPositionState.CHANNEL, CameraPositionState.TYPE, new CameraPositionState(0L, CameraPositionState.Mode.BOOM, false, 0.0F,
            CameraEase.LINEAR, false, new CameraPose.Vector(0.0F, 0.0F, 0.0F), 0.0F, 0.0F));
        // Follows with 4.0 and an offset of 1.6 on y, matching the eye height used in the normal
        // pose below.
        receive(CameraFollowState.CHANNEL, CameraFollowState.TYPE, new CameraFollowState(0L, null, 4.0F, new CameraPose.Vector(0.0F, 1.6F, 0.0F)));
        final CameraPose normal = CameraPose.fromDegrees(new CameraPose.Vector(0.0F, 1.6F, 0.0F), 0.0F, 0.0F, 70.0F, 1);
        BedrockCameraPosition.frame(normal);
        // The pauses let wall-clock time pass between frames, so the follow camera has moved
        // before it is sampled.
        Thread.sleep(20L);
        final CameraPose still = BedrockCameraPosition.frame(normal);
        // While following, the perspective is forced to third person back whatever the player
        // chose.
        assertEquals(CameraType.THIRD_PERSON_BACK, BedrockCameraPosition.perspective(CameraType.FIRST_PERSON));

        // A mouse turn of 90 on the second axis must move the orbiting camera, so the next frame's
        // position differs from the still one.
        BedrockCameraPosition.turn(0.0F, 90.0F);
        Thread.sleep(20L);
        assertNotEquals(still.position(), BedrockCameraPosition.frame(normal).position());
    }

    @Test
    void fovPayloadSetsTheServerFieldOfViewUntilDisconnect() {
        receive(CameraFovState.CHANNEL, CameraFovState.TYPE, new CameraFovState(90.0F, 0.0F));
        assertEquals(90.0F, BedrockCameraFov.project(70.0F, 70.0F));

        // Disconnecting drops the server field of view back to the caller's 70. The test connects
        // again so the shared after-each disconnect still has a connection to close.
        this.disconnect();
        assertEquals(70.0F, BedrockCameraFov.project(70.0F, 90.0F));
        this.connect();
    }

    @Test
    void shakePayloadShakesTheCameraAndNoShakeStopsIt() {
        receive(CameraShakeState.CHANNEL, CameraShakeState.TYPE, new CameraShakeState(1.0F, 5.0F, CameraShakeState.POSITIONAL));
        // advance() applies the shake for this frame, and the positional intensity matches the 1.0
        // that was sent.
        assertEquals(1.0F, BedrockCameraShake.advance().snapshot().positional());

        // A null value writes the no-shake case, which stops the shake and brings the intensity
        // back to 0.
        receive(CameraShakeState.CHANNEL, CameraShakeState.TYPE, null);
        assertEquals(0.0F, BedrockCameraShake.advance().snapshot().positional());
    }

    @Test
    void locatorBarPayloadShowsTheWaypoints() {
        receive(LocatorBarSnapshot.CHANNEL, LocatorBarSnapshot.TYPE, new LocatorBarSnapshot(Map.of(UUID.randomUUID(), new LocatorBarWaypoint(true, "textures/ui/locator_dot",
            new LocatorBarWaypoint.Size(1.0F, 1.0F), -1, true, 9L, new LocatorBarWaypoint.Position(new Position3f(100.0F, 64.0F, -20.0F), 0)))));
        // The locator update is queued to the client thread, so it only shows after the tasks run.
        this.minecraft.runAllTasks();

        // Passing false for the Java answer shows the true comes from the server snapshot.
        assertTrue(BedrockLocatorBar.hasWaypoints(false));
    }

    /**
     * Writes the value with its own Type and hands the raw bytes to receive. The assertion fails
     * if no handler took the channel.
     */
    private static <T> void receive(final String channel, final Type<T> type, final T value) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, value);
        assertTrue(ClientNetworking.receive(Identifier.parse(channel), ByteBufUtil.getBytes(buffer)));
    }
}
