/*
 * Drives InventoryRequestTracker through its timeout path. A pickup click creates a pending
 * request, and backdating its start time through reflection makes tick() begin recovery, which
 * sends INTERACT and INVENTORY_TRANSACTION. Backdating the recovery start then makes the next tick
 * disconnect the player. The test reaches the private fields pendingSinceNanos and
 * recovery.startedAtNanos by name.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.container.player.InventoryContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InventoryRequestTrackerTest {

    private UserConnection user;
    private InventoryContainer inventory;

    @BeforeEach
    void connect() {
        // A connection without a channel gets the protocol, the item and transaction rewriters and
        // a client player, all before any click.
        this.user = new UserConnection(null);
        this.user.addProtocol(new BedrockProtocol());
        this.user.put(new ItemRewriter(this.user, new ItemEntry[0]));
        this.user.put(new InventoryTransactionRewriter(this.user));
        this.user.get(EntityTracker.class).setClientPlayer(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID()));
        this.inventory = this.user.get(InventoryTracker.class).getInventoryContainer();
        // Slot 9 gets a server item with net id 7, so the click has a stack to pick up.
        final BedrockItem stack = new BedrockItem(5, (short) 0, 10);
        stack.setNetId(7);
        this.inventory.setServerItem(9, stack);
    }

    @Test
    void unansweredRequestRecoversThenKicks() throws ReflectiveOperationException {
        final InventoryRequestTracker requests = this.user.get(InventoryRequestTracker.class);
        // Picking up slot 9 is accepted.
        assertTrue(this.inventory.handleClick(0, (short) 9, (byte) 0, ContainerInput.PICKUP));
        // Drains the packets the click sent, so the list checked after recovery holds only
        // recovery packets.
        this.serverbound();
        requests.tick();
        // A request that has just been made does not trigger recovery.
        assertFalse(requests.isRecovering());

        // Backdates the pending request by just over five seconds.
        age(requests, "pendingSinceNanos", 5);
        requests.tick();
        assertTrue(requests.isRecovering());
        assertEquals(List.of(ServerboundBedrockPackets.INTERACT, ServerboundBedrockPackets.INVENTORY_TRANSACTION), this.serverbound());

        // recovery is private, so its object is fetched by reflection and its own start time is
        // pushed ten seconds back.
        final Field recovery = InventoryRequestTracker.class.getDeclaredField("recovery");
        recovery.setAccessible(true);
        age(recovery.get(requests), "startedAtNanos", 10);
        // Empties the clientbound queue, so the loop below only sees what the last tick sent.
        this.clientbound();
        requests.tick();
        UserConnection.Packet packet;
        boolean kicked = false;
        // Looks for a DISCONNECT whose raw bytes contain the reconnect message, searching the
        // UTF-8 text without parsing the packet.
        while ((packet = this.user.pollClientbound()) != null) {
            kicked |= packet.type() == ClientboundPackets26_3.DISCONNECT
                && new String(packet.data(), StandardCharsets.UTF_8).contains("Inventory state could not be synchronized with the Bedrock server. Reconnect to refresh your items.");
        }
        assertTrue(kicked);
    }

    /**
     * Moves a private long nanosecond timestamp back by the given seconds plus one nanosecond. For
     * example, 5 subtracts 5000000001 ns, so an elapsed time of exactly five seconds is already
     * exceeded.
     */
    private static void age(final Object owner, final String field, final long seconds) throws ReflectiveOperationException {
        final Field time = owner.getClass().getDeclaredField(field);
        time.setAccessible(true);
        time.setLong(owner, time.getLong(owner) - seconds * 1_000_000_000L - 1L);
    }

    /**
     * Drains the serverbound queue and returns the packet types in arrival order.
     */
    private List<PacketType> serverbound() {
        final List<PacketType> types = new ArrayList<>();
        for (UserConnection.Packet packet; (packet = this.user.pollServerbound()) != null; ) types.add(packet.type());
        return types;
    }

    /**
     * Drains the clientbound queue and returns the packet types in arrival order.
     */
    private List<PacketType> clientbound() {
        final List<PacketType> types = new ArrayList<>();
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) types.add(packet.type());
        return types;
    }

}
