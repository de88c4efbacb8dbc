/*
 * Checks that BedrockVehiclePredictions keeps the vehicle context with the newest epoch and binds
 * it to a captured frame. The player rides a boat whose local copy reports itself authoritative. A
 * native snapshot gives the boat a lifetime and the values 7 and 9. A context with epoch 2 naming
 * exactly that identity arrives, then a context with epoch 1 and no identity. capture for frame 4
 * must return the epoch 2 context, and a second capture for the same frame returns null.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.ViaFabricPlus;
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
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.impl.networking.client.ClientNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BedrockVehiclePredictionsTest {

    @Test
    void predictionsStayBoundToTheNewestEpoch() {
        ViaFabricPlus.api().setTargetVersion(BedrockProtocolVersion.BEDROCK_LATEST);
        if (PayloadTypeRegistry.clientboundPlay().get(NativeActorMetadataPayload.TYPE.id()) == null) BedrockActorState.register();
        if (PayloadTypeRegistry.clientboundPlay().get(VehiclePredictionContextPayload.TYPE.id()) == null) BedrockVehiclePredictions.register();
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        final ClientPacketListener listener = new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player"));
        final LocalPlayer player = new LocalPlayer(minecraft, level, listener);
        final Boat boat = new Boat(level);
        minecraft.player = player;
        minecraft.level = level;
        level.addEntity(player);
        level.addEntity(boat);
        level.getChunkSource().load(0, 0);
        // capture is given the player, so the player rides the boat to give it a vehicle to
        // predict for.
        player.startRiding(boat, true, false);
        ClientNetworking.connect(listener, minecraft);
        final UUID lifetime = UUID.randomUUID();
        // The lifetime and the values 7 and 9 given here reappear in the Identity below, so both
        // messages describe the same boat lifetime.
        receive(NativeActorMessage.METADATA_CHANNEL, NativeActorMessage.METADATA_TYPE, new NativeActorMessage.Snapshot(boat.getUUID(), lifetime,
            false, 7L, "minecraft:boat", "", 1.0F, Set.of(), 0, 0, null, Map.of(), 9L, -1L, Map.of(), null));
        // Epoch 2, with an Identity naming the boat's id, UUID, lifetime, 7 and 9, all matching
        // the snapshot.
        final VehiclePredictionContext current = new VehiclePredictionContext(2L,
            new VehiclePredictionContext.Identity(boat.getId(), boat.getUUID(), lifetime, 7L, 9L));
        receive(VehiclePredictionContext.CHANNEL, VehiclePredictionContext.TYPE, current);
        // An older epoch naming no vehicle is stale and changes nothing.
        receive(VehiclePredictionContext.CHANNEL, VehiclePredictionContext.TYPE, new VehiclePredictionContext(1L, null));

        final VehiclePrediction prediction = BedrockVehiclePredictions.capture(player, 4L);
        // The context is compared by equality with the one sent, so epoch 2 is still in force
        // after the epoch 1 message.
        assertEquals(current, prediction.context());
        // The frame id passed to capture, 4, is kept in the prediction.
        assertEquals(4L, prediction.frameId());
        // A second capture for the same frame 4 yields no prediction.
        assertNull(BedrockVehiclePredictions.capture(player, 4L));
        ClientNetworking.disconnect();
    }

    /**
     * Encodes the message with its protocol Type and passes the bytes to client networking as
     * received on the channel; a handler must accept them.
     */
    private static <T> void receive(final String channel, final Type<T> type, final T message) {
        final ByteBuf buffer = Unpooled.buffer();
        type.write(buffer, message);
        assertTrue(ClientNetworking.receive(Identifier.parse(channel), ByteBufUtil.getBytes(buffer)));
    }

    /**
     * A boat the local player drives.
     */
    private static final class Boat extends AbstractBoat {
        private Boat(final Level level) {
            super(new EntityType<>("minecraft:oak_boat", 1.375F, 0.5625F), level);
        }

        /**
         * Reports the local copy as authoritative, as for a boat the local player steers.
         */
        @Override
        public boolean isLocalInstanceAuthoritative() {
            return true;
        }
    }
}
