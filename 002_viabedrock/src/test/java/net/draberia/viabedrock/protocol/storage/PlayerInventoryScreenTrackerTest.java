/*
 * Checks how the player inventory screen tracker opens the Bedrock inventory. A request sends an
 * interact to the server and leaves an open pending; opening the inventory container and calling
 * opened then acknowledges that container for request id 1 and sends the client a ready payload. A
 * second test lets the interact go unanswered until the tracker's tick passes a timeout, after
 * which a new request sends its own interact. Both tests build their connection with playing, in
 * play state with a client player and the given listened channels.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PlayerInventoryScreenTrackerTest {

    @Test
    void requestOpensInventoryAndReportsReady() {
        final UserConnection user = playing("viabedrock:player_inventory_screen_close_v1\0viabedrock:player_inventory_screen_ready_v1");
        final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);

        screens.request(new PlayerInventoryScreenRequest(1L, true), true);
        // The interact is how the open is asked of the server, and the open stays pending until
        // the container arrives.
        assertEquals(ServerboundBedrockPackets.INTERACT, user.pollServerbound().type());
        assertTrue(screens.hasPendingOpen());

        final InventoryTracker inventory = user.get(InventoryTracker.class);
        // Opening the player's own inventory container plays the server's answer to the interact.
        inventory.openContainer(inventory.getInventoryContainer());
        screens.opened();
        // Request id 1 now resolves to the inventory container that answered it.
        assertEquals(inventory.getInventoryContainer(), screens.acknowledgedContainer(1L));
        UserConnection.Packet packet;
        boolean ready = false;
        // Every clientbound packet is drained, and any custom payload whose text names the ready
        // channel counts.
        while ((packet = user.pollClientbound()) != null) {
            ready |= packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD && new String(packet.data(), StandardCharsets.UTF_8).contains("viabedrock:player_inventory_screen_ready_v1");
        }
        assertTrue(ready);
        // After the acknowledgement nothing more goes to the server.
        assertNull(user.pollServerbound());
    }

    @Test
    void unansweredOpenTimesOutAndTheNextRequestOpensAgain() {
        // Here the client listens only on the close channel.
        final UserConnection user = playing("viabedrock:player_inventory_screen_close_v1");
        final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);

        screens.request(new PlayerInventoryScreenRequest(1L, true));
        assertEquals(ServerboundBedrockPackets.INTERACT, user.pollServerbound().type());
        // The server never answers the interact.
        screens.tick(System.nanoTime() + TimeUnit.SECONDS.toNanos(6L));
        screens.request(new PlayerInventoryScreenRequest(2L, true));
        // A second interact proves the timed-out open no longer holds back new requests.
        assertEquals(ServerboundBedrockPackets.INTERACT, user.pollServerbound().type());
    }

    /**
     * A connection in play with its client player, whose client listens on the given channels.
     */
    private static UserConnection playing(final String channels) {
        final UserConnection user = new UserConnection(null);
        user.addProtocol(new BedrockProtocol());
        user.getProtocolInfo().setState(State.PLAY);
        user.put(new ItemRewriter(user, new ItemEntry[0]));
        user.get(EntityTracker.class).setClientPlayer(new ClientPlayerEntity(user, 1L, 2L, 1, UUID.randomUUID()));
        // The caller's channel names are already NUL-separated, the register payload layout.
        user.get(ChannelStorage.class).update(true, channels.getBytes(StandardCharsets.UTF_8));
        return user;
    }

}
