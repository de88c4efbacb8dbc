/*
 * Checks that a remote-player movement applied without blending puts the feet the eye height below
 * the reported eye, sets the pitch and leaves no interpolation trail. A native snapshot ties the
 * remote player's UUID to a lifetime. A RemotePlayerMovement then arrives with that lifetime, an
 * eye at y 65.62, an eye height of 1.62 and a JavaTarget. consume pairs it with the vanilla
 * position sync packet, and a handler over the entity's interpolation applies it.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.mixin.features.movement.RemotePlayerRotationAccess;
import com.viaversion.viafabricplus.bedrock.input.BedrockRemotePlayerMovement;
import com.viaversion.viafabricplus.bedrock.input.RemotePlayerMovementPayload;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;
import com.viaversion.viafabricplus.bedrock.render.NativeActorMetadataPayload;
import com.viaversion.viaversion.api.type.Type;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.RemotePlayerMovement;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundEntityPositionSyncPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.PositionPath;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemotePlayerInterpolationHandlerTest {

    @Test
    void placementWithoutBlendMovesTheFeetBelowTheEye() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        if (PayloadTypeRegistry.clientboundPlay().get(NativeActorMetadataPayload.TYPE.id()) == null) BedrockActorState.register();
        if (PayloadTypeRegistry.clientboundPlay().get(RemotePlayerMovementPayload.TYPE.id()) == null) BedrockRemotePlayerMovement.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        minecraft.player = new LocalPlayer(minecraft, level, listener);
        minecraft.level = level;
        final Remote remote = new Remote(level);
        level.addEntity(remote);
        ClientNetworking.connect(listener, minecraft);
        final UUID lifetime = UUID.randomUUID();
        receive(NativeActorMessage.METADATA_CHANNEL, NativeActorMessage.METADATA_TYPE, new NativeActorMessage.Snapshot(remote.getUUID(), lifetime,
            false, 3L, "minecraft:player", "", 1.0F, Set.of(), 0, 0, null, Map.of(), 3L, -1L, Map.of(), null));
        // The target at (4, 64, 2) with yaw 90 and pitch 10 matches the sync packet built below.
        final RemotePlayerMovement.JavaTarget target = new RemotePlayerMovement.JavaTarget(true, 4.0, 64.0, 2.0, 90.0F, 10.0F, true);
        // The eye at y 65.62 with eye height 1.62 puts the feet at 65.62 - 1.62 = 64, the target's
        // y.
        receive(RemotePlayerMovement.CHANNEL, RemotePlayerMovement.TYPE, new RemotePlayerMovement(remote.getId(), remote.getUUID(), lifetime, 2, false,
            new Position3f(4.0F, 65.62F, 2.0F), new Position3f(10.0F, 90.0F, 90.0F), 1.62F, (short) 0, 0L, true, target));

        // What the position sync hook does with the packet the translator paired with it.
        final RemotePlayerMovement movement = BedrockRemotePlayerMovement.consume(
            new ClientboundEntityPositionSyncPacket(remote.getId(), new PositionPath(new Vec3(4.0, 64.0, 2.0)), 90.0F, 10.0F, true), remote);
        // The handler works on the remote player's own interpolation, so its effects show on the
        // entity itself.
        final RemotePlayerInterpolationHandler handler = new RemotePlayerInterpolationHandler(remote, remote.getInterpolation());
        // receive must report that it handled the movement.
        assertTrue(handler.receive(movement));

        // The tolerance absorbs float rounding of 65.62F minus 1.62F around the expected 64.
        assertEquals(64.0, remote.getY(), 1.0E-5);
        // An old position equal to the current one means the entity was placed rather than
        // blended, so nothing is drawn moving between the two.
        assertEquals(remote.position(), remote.oldPosition());
        // The pitch of 10 reaches the entity through bedrockRemotePitch.
        assertEquals(10.0F, remote.getXRot());
        ClientNetworking.disconnect();
    }

    private static <T> void receive(final String channel, final Type<T> type, final T message) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, message);
        assertTrue(ClientNetworking.receive(Identifier.parse(channel), ByteBufUtil.getBytes(buffer)));
    }

    /**
     * A remote player with the pitch accessor the movement mixins add.
     */
    private static final class Remote extends RemotePlayer implements RemotePlayerRotationAccess {
        private Remote(final ClientLevel level) {
            super(level, new GameProfile(UUID.randomUUID(), "Remote"));
        }

        @Override
        public void bedrockRemotePitch(final float pitch) {
            // Writes the pitch straight into the entity's rotation, so getXRot shows it.
            this.setXRot(pitch);
        }
    }
}
