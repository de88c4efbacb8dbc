/*
 * Checks that the vehicle prediction storage hands out a recorded boat frame only once, together
 * with the player frame of the same number, and refuses a frame that is not newer than the last
 * one taken. The constructor builds a play connection whose client listens on the vehicle context,
 * native actor and input permission channels. Its player is a spawned survival player at AT,
 * mounted on an oak boat that carries a native actor snapshot, in a loaded section. Each test
 * refreshes the storage, then records frames built from the storage's current context.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;
import com.viaversion.viaversion.api.protocol.packet.State;

import io.netty.channel.embedded.EmbeddedChannel;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.VehiclePredictionContext;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.model.Position3f;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class VehiclePredictionStorageTest {

    /**
     * The player, the boat and every frame share this position, so no frame is moved away from its
     * vehicle.
     */
    private static final Position3f AT = new Position3f(1.5F, 65F, 1.5F);
    private final UserConnection user = new UserConnection(new EmbeddedChannel());
    private final VehiclePredictionStorage vehicles;
    /**
     * The boat has runtime id 2 and unique id 20, and these are the ids the player and the
     * snapshot refer to.
     */
    private final Entity boat = new Entity(2L, 20L, 2, UUID.randomUUID(), EntityTypes26_3.OAK_BOAT);

    /**
     * The client listens for vehicle contexts, and the spawned player is the driver of a boat in a
     * loaded section.
     */
    VehiclePredictionStorageTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
        // The three listened channels are joined with NUL, the register payload layout.
        this.user.get(ChannelStorage.class).update(true, String.join("\0", VehiclePredictionContext.CHANNEL, NativeActorMessage.CURRENT_CHANNEL, "viabedrock:input_permissions").getBytes(StandardCharsets.UTF_8));
        final EntityTracker tracker = this.user.get(EntityTracker.class);
        tracker.setNativeActorsJoined(true);
        final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 1L, 9L, 1, UUID.randomUUID());
        player.setGameType(GameType.Survival);
        player.setInitiallySpawned(true);
        player.setCanReportVehiclePrediction(true);
        player.setPosition(AT);
        // The mount is linked both ways: the player names the boat's runtime id, and the boat
        // lists the player's unique id as a passenger.
        player.setMountEntityRuntimeId(this.boat.runtimeId());
        tracker.setClientPlayer(player);
        this.boat.setPosition(AT);
        this.boat.passengers().add(player.uniqueId());
        // The snapshot carries the boat's own Java UUID, runtime id and unique id, so it describes
        // this boat.
        this.boat.setNativeActorSnapshot(new NativeActorMessage.Snapshot(this.boat.javaUuid(), UUID.randomUUID(), false, this.boat.runtimeId(), "minecraft:boat", "", 1F, Set.of(), 0, 0, null, Map.of(), this.boat.uniqueId()));
        tracker.addEntity(this.boat);
        // Section 0, 4, 0 is set to 4096 zero entries, one for each block of a 16 by 16 by 16
        // section.
        this.user.get(ChunkTracker.class).setSection(0, 4, 0, new int[4096]);
        this.vehicles = this.user.get(VehiclePredictionStorage.class);
    }

    @Test
    void frameForTheRiddenBoatIsTakenOnceWithItsPlayerFrame() {
        this.vehicles.refresh();
        // Frame number 3 is recorded with the context that refresh just produced, at AT with zero
        // motion.
        final VehiclePrediction frame = new VehiclePrediction(3L, this.vehicles.context(), AT, Position3f.ZERO);
        this.vehicles.record(frame);
        // The first take with player frame 3 returns the recorded frame; the second returns null,
        // because each frame is handed out only once.
        assertEquals(frame, this.vehicles.take(this.boat, this.playerFrame(3L)));
        assertNull(this.vehicles.take(this.boat, this.playerFrame(3L)));
    }

    @Test
    void frameNotNewerThanTheLastIsRefused() {
        this.vehicles.refresh();
        this.vehicles.record(new VehiclePrediction(5L, this.vehicles.context(), AT, Position3f.ZERO));
        // Taking frame 5 makes 5 the last frame handed out.
        this.vehicles.take(this.boat, this.playerFrame(5L));
        this.vehicles.record(new VehiclePrediction(4L, this.vehicles.context(), AT, Position3f.ZERO));
        // Frame 4 is older than 5, so it is not handed out even with a matching player frame.
        assertNull(this.vehicles.take(this.boat, this.playerFrame(4L)));
    }

    private PlayerPrediction playerFrame(final long frame) {
        // A standing player at AT with zero motion; only the frame number changes between calls.
        return new PlayerPrediction(frame, AT, Position3f.ZERO, PlayerPosture.STANDING, false, true, false, false, 0F);
    }

}
