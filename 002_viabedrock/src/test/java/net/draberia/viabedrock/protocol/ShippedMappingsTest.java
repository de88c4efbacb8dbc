/*
 * Checks that the mappings bundled with the protocol turn a Bedrock item and the day time into the
 * expected Java values. With no game start, the test supplies the item registry and the client
 * player itself, then reads the Java container contents and time packets back out.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.util.UUID;

import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Other tests put their own data in {@link BedrockProtocol#MAPPINGS}; each test class has a JVM of its own.
 */
class ShippedMappingsTest extends ProtocolConnectionTest {

    /**
     * No game start or ping runs here, so the PLAY state is set directly.
     */
    ShippedMappingsTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
    }

    @Test
    void networkItemAndDayTimeUseTheShippedJavaData() {
        // The registry gives the name network id 5, which the inventory below uses.
        this.clientbound(ClientboundBedrockPackets.ITEM_REGISTRY, b -> ItemRewriter.ITEM_ENTRIES.write(b,
                new ItemEntry[]{new ItemEntry("minecraft:diamond", (short) 5, false, ItemVersion.Legacy, null)}));
        // Puts a client player in the tracker directly, as no game start runs in this test.
        this.user.get(EntityTracker.class).setClientPlayer(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID()));
        this.clientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, b -> {
            // Container id 0.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
            // Thirty-six empty slots; slot 9 holds two of network id 5.
            final BedrockItem[] items = BedrockItem.emptyArray(36);
            items[9] = new BedrockItem(5, (short) 0, 2);
            // The item type is taken from the connection's ItemRewriter after the registry above
            // was sent.
            BedrockTypes.array(this.user.get(ItemRewriter.class).itemType(), BedrockItem[]::new).write(b, items);
            BedrockTypes.FULL_CONTAINER_NAME.write(b, new FullContainerName(ContainerEnumName.InventoryContainer, null));
            // A single empty item closes the body.
            this.user.get(ItemRewriter.class).itemType().write(b, BedrockItem.empty());
        });
        final ByteBuf content = this.next(ClientboundPackets26_3.CONTAINER_SET_CONTENT);
        Types.VAR_INT.readPrimitive(content); // Window
        Types.VAR_INT.readPrimitive(content); // State id
        Types.VAR_INT.readPrimitive(content); // Count
        // Reading nine items first makes the next read Java slot 9, the Bedrock slot that held the
        // item.
        for (int slot = 0; slot < 9; slot++) VersionedTypes.V26_3.item.read(content);
        final Item diamond = VersionedTypes.V26_3.item.read(content);
        // 899 is the Java id the shipped data must give network id 5; the count of 2 must survive.
        assertEquals(899, diamond.identifier());
        assertEquals(2, diamond.amount());

        // Bedrock day time 6000.
        this.clientbound(ClientboundBedrockPackets.SET_TIME, b -> BedrockTypes.VAR_INT.write(b, 6000));
        final ByteBuf time = this.next(ClientboundPackets26_3.SET_TIME);
        time.readLong(); // Game time
        assertEquals(1, Types.VAR_INT.readPrimitive(time));
        assertEquals(0, Types.VAR_INT.readPrimitive(time)); // The overworld, first in the registry
        // The day time passes unchanged as the closing VarLong.
        assertEquals(6000L, Types.VAR_LONG.readPrimitive(time));
    }

}
