/*
 * Drives the Bedrock protocol end to end on one user connection: each test writes a Bedrock packet
 * body through clientbound or a Java body through serverbound, then polls what the protocol queued
 * for the other side and checks its fields. The constructor adds BedrockProtocol and sets the PLAY
 * state, so every test starts in play. Private helpers build the shared fixtures: an item registry
 * holding a stick, a START_GAME body, a pack offer with its chunked download, a confirmed native
 * UI context and a transfer body. drainClientbound and drainedPayload empty the clientbound queue
 * and keep only custom payloads, so any other packet queued before them is lost.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.nbt.tag.ListTag;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.minecraft.item.StructuredItem;
import com.viaversion.viaversion.api.protocol.packet.PacketType;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;
import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;
import com.viaversion.viaversion.util.Pair;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.draberia.viabedrock.api.model.EmoteAction;
import net.draberia.viabedrock.api.model.FogState;
import net.draberia.viabedrock.api.model.NativeFormMessage;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.NativeSkinFragment;
import net.draberia.viabedrock.api.model.PlayerModeMessage;
import net.draberia.viabedrock.api.model.NativeActorMessage;
import net.draberia.viabedrock.api.model.container.block.FurnaceContainer;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.resourcepack.BedrockResourcePackPayloads;
import net.draberia.viabedrock.api.resourcepack.content.ZipContent;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.GameType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackNetResult;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.BlockProperties;
import net.draberia.viabedrock.protocol.model.EmoteData;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.InventoryOptions;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackResponseInfo;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.BlobCache;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerListStorage;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JUnit creates a new instance for each test method by default, so this constructor runs again
 * before every test and pushedPack starts out null each time.
 */
class BedrockProtocolTest extends ProtocolConnectionTest {

    /**
     * The single pack the fake server offers; packsInfo, joinPacks and the manifest written there
     * all use it, and the id the protocol asks for is this UUID followed by "_1.0.0".
     */
    private static final UUID PACK = UUID.fromString("5b6a7e3c-2f1d-4c8a-9e0b-1d2c3b4a5f60");
    /**
     * Set by joinPacks from the RESOURCE_PACK_PUSH packet;
     * confirmedUiContextOpensServerFormsNatively sends it back in its RESOURCE_PACK status so that
     * the protocol sees the pushed pack as loaded.
     */
    private UUID pushedPack;

    BedrockProtocolTest() {
        // With PLAY set before any test body runs, packets written by the tests are handled as
        // play-state packets.
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
    }

    @Test
    void playerFogAfterJoinReachesTheClient() {
        // The client announces the fog channel before any fog arrives, as a Java client would
        // through minecraft:register.
        this.register("viabedrock:fog");
        // The drain right after this discards whatever the spawn status produced, so the loop
        // below sees only output caused by PLAYER_FOG.
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(3)); // Player spawn
        this.drainClientbound();
        this.clientbound(ClientboundBedrockPackets.PLAYER_FOG, b -> BedrockTypes.STRING_ARRAY.write(b, new String[]{"minecraft:fog_a", "minecraft:fog_b"}));

        final List<FogState> sent = new ArrayList<>();
        // Reading the channel string moves each buffer past its name, so FogState.TYPE starts at
        // the body; payloads on other channels are skipped.
        for (final ByteBuf payload : this.drainClientbound()) {
            if (Types.STRING.read(payload).equals("viabedrock:fog")) sent.add(FogState.TYPE.read(payload));
        }
        // Exactly one fog message is expected, with both layer identifiers kept in the order the
        // Bedrock packet listed them.
        assertEquals(1, sent.size());
        assertEquals(List.of("minecraft:fog_a", "minecraft:fog_b"), sent.getFirst().layers().stream().map(FogState.Layer::identifier).toList());
    }

    @Test
    void difficultyCrossesBothWays() {
        // Bedrock difficulty 2 must come out as a Java CHANGE_DIFFICULTY carrying the same 2.
        this.clientbound(ClientboundBedrockPackets.SET_DIFFICULTY, b -> BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2));
        final UserConnection.Packet toClient = this.user.pollClientbound();
        assertEquals(ClientboundPackets26_3.CHANGE_DIFFICULTY, toClient.type());
        final ByteBuf body = Unpooled.wrappedBuffer(toClient.data());
        assertEquals(2, Types.VAR_INT.readPrimitive(body));
        assertFalse(body.readBoolean()); // Locked

        // A difficulty change made by the Java client, here 7, produces no packet toward the
        // Bedrock server.
        this.serverbound(ServerboundPackets26_3.CHANGE_DIFFICULTY, b -> Types.VAR_INT.writePrimitive(b, 7));
        assertNull(this.user.pollServerbound());
    }

    @Test
    void emoteActionBecomesTheBedrockEmote() {
        final UUID emote = UUID.randomUUID();
        // The second id, 7L, is the one the expected EmoteData carries, so the emote packet takes
        // the player's id from that argument.
        final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 5L, 7L, 1, UUID.randomUUID());
        // The player is marked as already spawned, and the connection gets the player's UUID and a
        // username before login success.
        player.setInitiallySpawned(true);
        this.user.get(EntityTracker.class).setClientPlayer(player);
        this.user.getProtocolInfo().setUuid(player.javaUuid());
        this.user.getProtocolInfo().setUsername("Steve");
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(0)); // Login success
        // Two channels in one register payload, separated by a NUL byte; the policy channel is
        // registered with the emote channel.
        this.register("viabedrock:emote\0viabedrock:emote_policy_v1");
        // Announcing the available emote may send packets of its own; the loop after this polls
        // them all away so the next poll returns only the result of Play.
        this.emoteAction(new EmoteAction.Available(List.of(emote)));
        while (this.user.pollServerbound() != null) ;

        // Playing the emote for 40 ticks must produce one EMOTE packet equal to EmoteData(7L,
        // emote, 40L, "", "", 0).
        this.emoteAction(new EmoteAction.Play(emote, 40L));

        final UserConnection.Packet sent = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.EMOTE, sent.type());
        assertEquals(new EmoteData(7L, emote, 40L, "", "", 0), BedrockTypes.EMOTE.read(Unpooled.wrappedBuffer(sent.data())));
    }

    @Test
    void emotesToldBeforeTheGameStartGoToTheServerWithThePlayer() {
        final UUID emote = UUID.randomUUID();
        // Only a UUID is set here, with no client player, so the emote list has nowhere to go yet.
        this.user.getProtocolInfo().setUuid(UUID.randomUUID());
        this.register("viabedrock:emote\0viabedrock:emote_policy_v1");
        this.emoteAction(new EmoteAction.Available(List.of(emote)));
        // Before START_GAME nothing is sent for the announced emotes.
        assertNull(this.user.pollServerbound());

        // startGame writes runtime id 9, and the EMOTE_LIST that follows carries that 9 together
        // with the held emote.
        this.clientbound(ClientboundBedrockPackets.START_GAME, this::startGame);

        final ByteBuf list = this.nextServerbound(ServerboundBedrockPackets.EMOTE_LIST);
        assertEquals(9L, BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(list));
        assertArrayEquals(new UUID[]{emote}, BedrockTypes.UUID_ARRAY.read(list));
    }

    @Test
    void inventoryContentReachesTheJavaWindow() {
        // Loads the stick mapping (Bedrock id 5, Java id 800) and a client player before any item
        // is encoded.
        this.items();
        // Three sticks with net id 7, placed in Bedrock inventory slot 9 of a 36-slot array.
        final BedrockItem stick = this.stick(3, 7);
        this.clientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, b -> {
            // Container id 0 followed by the item array, the inventory container name and one
            // trailing item.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
            final BedrockItem[] items = BedrockItem.emptyArray(36);
            items[9] = stick;
            BedrockTypes.array(this.itemType(), BedrockItem[]::new).write(b, items);
            BedrockTypes.FULL_CONTAINER_NAME.write(b, new FullContainerName(ContainerEnumName.InventoryContainer, null));
            this.itemType().write(b, BedrockItem.empty());
        });

        // The Java window content lists every slot; slot 9 must hold 3 items with Java id 800, the
        // id items() mapped to minecraft:stick.
        final ByteBuf content = this.next(ClientboundPackets26_3.CONTAINER_SET_CONTENT);
        assertEquals(0, Types.VAR_INT.readPrimitive(content)); // Window
        Types.VAR_INT.readPrimitive(content); // State id
        final List<Item> slots = new ArrayList<>();
        // The VAR_INT count says how many items follow; each is decoded with the 26.3 item codec
        // so the list indexes match the Java slots.
        for (int i = 0, count = Types.VAR_INT.readPrimitive(content); i < count; i++) slots.add(VersionedTypes.V26_3.item.read(content));
        assertEquals(3, slots.get(9).amount());
        assertEquals(800, slots.get(9).identifier());
    }

    @Test
    void rejectedClickResponseRestoresTheSlot() {
        this.items();
        // The tracker first holds 3 sticks in slot 9 as the server's copy, which is what the
        // rejection below must restore.
        this.user.get(InventoryTracker.class).getInventoryContainer().setServerItem(9, this.stick(3, 7));
        // Java CONTAINER_CLICK: window 0, state id 1, slot 9, button 0, then mode, no changed
        // slots and an empty carried item.
        this.serverbound(ServerboundPackets26_3.CONTAINER_CLICK, b -> {
            Types.VAR_INT.writePrimitive(b, 0);
            Types.VAR_INT.writePrimitive(b, 1);
            b.writeShort(9);
            b.writeByte(0);
            Types.VAR_INT.writePrimitive(b, 0); // Pickup
            Types.VAR_INT.writePrimitive(b, 0);
            b.writeByte(0);
        });
        // On a plain inventory click the protocol sends an item stack request rather than an
        // inventory transaction.
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST, this.user.pollServerbound().type());

        // An Error result for request id -3 with no container changes; afterwards slot 9 again
        // shows the 3 sticks the click had picked up.
        this.clientbound(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, b -> BedrockTypes.ITEM_STACK_RESPONSES.write(b,
                new ItemStackResponseInfo[]{new ItemStackResponseInfo(ItemStackNetResult.Error, -3, List.of())}));
        assertEquals(3, this.user.get(InventoryTracker.class).getInventoryContainer().getItem(9).amount());
    }

    @Test
    void legacyOffhandTakeIsConfirmedBySlotUpdate() {
        this.items();
        // The offhand container starts with one stick, net id 9, in its only slot.
        this.user.get(InventoryTracker.class).getOffhandContainer().setServerItem(0, this.stick(1, 9));
        this.serverbound(ServerboundPackets26_3.CONTAINER_CLICK, b -> {
            Types.VAR_INT.writePrimitive(b, 0);
            Types.VAR_INT.writePrimitive(b, 1);
            // Java slot 45 is the player inventory's offhand slot.
            b.writeShort(45);
            b.writeByte(0);
            Types.VAR_INT.writePrimitive(b, 0);
        });
        final UserConnection.Packet sent = this.user.pollServerbound();
        // This click goes out as a legacy INVENTORY_TRANSACTION, not an item stack request.
        assertEquals(ServerboundBedrockPackets.INVENTORY_TRANSACTION, sent.type());
        final BedrockInventoryTransaction transaction = this.user.get(InventoryTransactionRewriter.class).getInventoryTransactionType().read(Unpooled.wrappedBuffer(sent.data()));
        // The transaction has two actions, whose source container ids are 119 then 124 in that
        // order.
        assertEquals(List.of(119, 124), transaction.actions().stream().map(action -> action.source().containerId()).toList());

        // The server answers with an INVENTORY_SLOT for container 119, slot 0, naming the offhand
        // container, with an empty storage item and an empty item.
        this.clientbound(ClientboundBedrockPackets.INVENTORY_SLOT, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 119);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
            BedrockTypes.optional(BedrockTypes.FULL_CONTAINER_NAME).write(b, new FullContainerName(ContainerEnumName.OffhandContainer, null));
            BedrockTypes.optional(this.itemType()).write(b, BedrockItem.empty());
            this.itemType().write(b, BedrockItem.empty());
        });
        // After that update the HUD container's slot 0 holds the one stick taken from the offhand.
        assertEquals(1, this.user.get(InventoryTracker.class).getHudContainer().getItem(0).amount());
    }

    @Test
    void serverCloseClosesTheJavaWindow() {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        // A container must be open first so that the close has something to clear.
        inventory.openContainer(inventory.getInventoryContainer());
        this.clientbound(ClientboundBedrockPackets.CONTAINER_CLOSE, b -> {
            b.writeByte(0);
            b.writeByte(-1);
            b.writeBoolean(true); // Server initiated
        });
        // The tracker drops its current container and Java receives CONTAINER_CLOSE for window 0.
        assertNull(inventory.getCurrentContainer());
        assertEquals(0, Types.VAR_INT.readPrimitive(this.next(ClientboundPackets26_3.CONTAINER_CLOSE)));
    }

    @Test
    void rejectedCreativeSlotRollsBack() {
        this.items();
        // Creative entries are written with the item-instance codec that wraps the registry's item
        // type.
        final Type<BedrockItem> instance = BedrockTypes.itemInstance(this.itemType());
        // One creative group with its category, name and icon, then one entry with creative id 12
        // and a stick, then an empty trailing count.
        this.clientbound(ClientboundBedrockPackets.CREATIVE_CONTENT, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            b.writeByte(1); // Construction
            BedrockTypes.STRING.write(b, "itemGroup.name.sticks");
            instance.write(b, this.stick(1, 0));
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 12);
            instance.write(b, this.stick(1, 0));
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0);
        });
        // Java slot 36 is the first hotbar slot; it receives 5 sticks, Java id 800.
        this.serverbound(ServerboundPackets26_3.SET_CREATIVE_MODE_SLOT, b -> {
            b.writeShort(36);
            VersionedTypes.V26_3.item.write(b, new StructuredItem(800, 5));
        });

        final UserConnection.Packet request = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.ITEM_STACK_REQUEST, request.type());
        // The tracker applies the change at once, so Bedrock inventory slot 0 shows the 5 sticks
        // before any reply arrives.
        assertEquals(5, this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0).amount());

        // A rejection rolls the crafted stack back.
        final int requestId = BedrockTypes.VAR_INT.read(Unpooled.wrappedBuffer(request.data()).skipBytes(1));
        // The request id is read from the sent request: its first byte is skipped and the next
        // VAR_INT is the id this Error response answers.
        this.clientbound(ClientboundBedrockPackets.ITEM_STACK_RESPONSE, b -> BedrockTypes.ITEM_STACK_RESPONSES.write(b,
                new ItemStackResponseInfo[]{new ItemStackResponseInfo(ItemStackNetResult.Error, requestId, List.of())}));
        // The Error response empties Bedrock slot 0 again.
        assertTrue(this.user.get(InventoryTracker.class).getInventoryContainer().getItem(0).isEmpty());
    }

    @Test
    void chestOpensWithTheSizeOfItsContents() {
        this.items();
        // An empty BlockStateRewriter is installed because the open packets here carry a block
        // position.
        this.user.put(new BlockStateRewriter(List.of(), new BlockProperties[0]));
        // CONTAINER_OPEN for window 3, type 0, at 1,64,1, with entity id -1.
        this.clientbound(ClientboundBedrockPackets.CONTAINER_OPEN, b -> {
            b.writeByte(3);
            b.writeByte(0); // Container
            BedrockTypes.BLOCK_POSITION.write(b, new BlockPosition(1, 64, 1));
            BedrockTypes.VAR_LONG.write(b, -1L);
        });
        // Opening alone sends nothing to Java; the screen waits for the contents because their
        // count decides its size.
        assertNull(this.user.pollClientbound());
        this.clientbound(ClientboundBedrockPackets.INVENTORY_CONTENT, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 3);
            // Fifty-four empty slots for window 3; 54 is 6 rows of 9, which gives the generic_9x6
            // menu.
            BedrockTypes.array(this.itemType(), BedrockItem[]::new).write(b, BedrockItem.emptyArray(54));
            BedrockTypes.FULL_CONTAINER_NAME.write(b, new FullContainerName(ContainerEnumName.LevelEntityContainer, null));
            this.itemType().write(b, BedrockItem.empty());
        });

        // OPEN_SCREEN then CONTAINER_SET_CONTENT, both for window 3, and the tracked container
        // reports 54 slots.
        final ByteBuf screen = this.next(ClientboundPackets26_3.OPEN_SCREEN);
        assertEquals(3, Types.VAR_INT.readPrimitive(screen));
        assertEquals(5, Types.VAR_INT.readPrimitive(screen)); // generic_9x6
        assertEquals(3, Types.VAR_INT.readPrimitive(this.next(ClientboundPackets26_3.CONTAINER_SET_CONTENT)));
        assertEquals(54, this.user.get(InventoryTracker.class).getCurrentContainer().size());
    }

    @Test
    void furnaceProgressReachesTheJavaScreen() {
        // The furnace needs the block rewriter for the same reason as the chest.
        this.user.put(new BlockStateRewriter(List.of(), new BlockProperties[0]));
        this.clientbound(ClientboundBedrockPackets.CONTAINER_OPEN, b -> {
            // Window 4 at 1,64,1, then a data update setting Bedrock property 0 to 50.
            b.writeByte(4);
            b.writeByte(2); // Furnace
            BedrockTypes.BLOCK_POSITION.write(b, new BlockPosition(1, 64, 1));
            BedrockTypes.VAR_LONG.write(b, -1L);
        });
        this.clientbound(ClientboundBedrockPackets.CONTAINER_SET_DATA, b -> {
            b.writeByte(4);
            BedrockTypes.VAR_INT.write(b, 0); // Cooking
            BedrockTypes.VAR_INT.write(b, 50);
        });

        // Window id 4 fits in one VAR_INT byte, so skipBytes(1) lands on the menu type.
        assertEquals(14, Types.VAR_INT.readPrimitive(this.next(ClientboundPackets26_3.OPEN_SCREEN).skipBytes(1))); // furnace
        final ByteBuf data = this.next(ClientboundPackets26_3.CONTAINER_SET_DATA);
        assertEquals(4, Types.VAR_INT.readPrimitive(data));
        // Bedrock property 0 is sent to Java as property 2, with the value 50 unchanged.
        assertEquals(2, data.readShort()); // Java cooking progress
        assertEquals(50, data.readShort());
        // The furnace container keeps the Bedrock property number and value as received.
        assertEquals(Map.of(0, 50), ((FurnaceContainer) this.user.get(InventoryTracker.class).getCurrentContainer()).getData());
    }

    @Test
    void tradeUpdateOpensTheMerchantWithItsOffers() {
        this.items();
        // One recipe NBT whose buyA and sell are each 2 sticks; copy() gives sell its own tag so
        // the recipe does not hold the same instance twice.
        final CompoundTag stick = new CompoundTag();
        stick.putString("Name", "minecraft:stick");
        stick.putByte("Count", (byte) 2);
        final CompoundTag recipe = new CompoundTag();
        recipe.put("buyA", stick);
        recipe.put("sell", stick.copy());
        recipe.putInt("maxUses", 4);
        recipe.putInt("netId", 9);
        final CompoundTag offers = new CompoundTag();
        // The offers compound holds the recipe list under Recipes, as the trade packet carries it.
        offers.put("Recipes", new ListTag<>(List.of(recipe)));
        this.clientbound(ClientboundBedrockPackets.UPDATE_TRADE, b -> {
            // Window 5, type 15, then the trade fields, the display name "Farmer", two flags and
            // the offers compound.
            b.writeByte(5);
            b.writeByte(15); // Trade
            BedrockTypes.VAR_INT.write(b, 0);
            BedrockTypes.VAR_INT.write(b, 1);
            BedrockTypes.VAR_LONG.write(b, 20L);
            BedrockTypes.VAR_LONG.write(b, 1L);
            BedrockTypes.STRING.write(b, "Farmer");
            b.writeBoolean(true);
            b.writeBoolean(false);
            BedrockTypes.COMPOUND_TAG.write(b, offers);
        });

        // Window id 5 fits in one VAR_INT byte, so skipBytes(1) reaches the menu type.
        assertEquals(19, Types.VAR_INT.readPrimitive(this.next(ClientboundPackets26_3.OPEN_SCREEN).skipBytes(1))); // merchant
        final ByteBuf sent = this.next(ClientboundPackets26_3.MERCHANT_OFFERS);
        // MERCHANT_OFFERS for window 5 with 1 offer, whose cost item is Java id 800 with count 2
        // from the recipe's Count byte.
        assertEquals(5, Types.VAR_INT.readPrimitive(sent));
        assertEquals(1, Types.VAR_INT.readPrimitive(sent));
        assertEquals(800, Types.VAR_INT.readPrimitive(sent)); // Cost item
        assertEquals(2, Types.VAR_INT.readPrimitive(sent));
    }

    @Test
    void customFormValuesAnswerTheForm() {
        // Form id 7 is a custom form with a label, a toggle and a dropdown of three options, in
        // that order.
        this.clientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 7);
            BedrockTypes.STRING.write(b, "{\"type\":\"custom_form\",\"title\":\"\",\"content\":[{\"type\":\"label\",\"text\":\"\"},"
                    + "{\"type\":\"toggle\",\"text\":\"\"},{\"type\":\"dropdown\",\"text\":\"\",\"options\":[\"a\",\"b\",\"c\"]}]}");
        });
        final CompoundTag result = new CompoundTag();
        // Result keys are element indexes as strings: "1" is the toggle, set true, and "2" is the
        // dropdown, given as the string "2".
        result.putBoolean("1", true);
        result.putString("2", "2");
        // The identifier ends in the form id, so the answer goes to form 7.
        this.clickAction("viabedrock:form/7", result);

        final UserConnection.Packet sent = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.MODAL_FORM_RESPONSE, sent.type());
        final ByteBuf response = Unpooled.wrappedBuffer(sent.data());
        // MODAL_FORM_RESPONSE repeats id 7, then a present-flag, then the JSON values.
        assertEquals(7, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(response));
        assertTrue(response.readBoolean());
        // The label at index 0 has no value and becomes null, the toggle stays true and the
        // dropdown string "2" becomes the number 2.
        assertEquals("[null,true,2]", BedrockTypes.STRING.read(response));
        assertFalse(response.readBoolean()); // No cancel reason
        // Answering the form leaves no non-inventory screen marked open.
        assertFalse(this.user.get(InventoryTracker.class).isNonInventoryScreenOpen());
    }

    @Test
    void npcButtonRunsItsAction() {
        // The NPC channel is confirmed first, as the native dialogue path needs.
        this.nativeUiContext(NativeNpcDialogueMessage.CHANNEL);
        this.clientbound(ClientboundBedrockPackets.NPC_DIALOGUE, b -> {
            // Runtime id 12 as a little-endian long, then action 0, the text, scene "intro", name
            // "Guide" and one button "Bye".
            b.writeLongLE(12L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Open
            BedrockTypes.STRING.write(b, "Hello");
            BedrockTypes.STRING.write(b, "intro");
            BedrockTypes.STRING.write(b, "Guide");
            BedrockTypes.STRING.write(b, "[{\"button_name\":\"Bye\",\"type\":1}]");
        });
        final CompoundTag result = new CompoundTag();
        // Button 0 is the only button, "Bye"; the identifier names NPC 12.
        result.putInt("button_id", 0);
        this.clickAction("viabedrock:npc/12", result);

        final UserConnection.Packet sent = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.NPC_REQUEST, sent.type());
        final ByteBuf request = Unpooled.wrappedBuffer(sent.data());
        // NPC_REQUEST: runtime id, action byte 1, an empty string, a byte 0 and the scene name
        // "intro".
        BedrockTypes.UNSIGNED_VAR_LONG.readPrimitive(request); // Runtime id
        assertEquals(1, request.readByte()); // Execute action
        assertEquals("", BedrockTypes.STRING.read(request));
        assertEquals(0, request.readByte());
        assertEquals("intro", BedrockTypes.STRING.read(request));
    }

    @Test
    void recipeBookOptionsCrossBothWays() {
        // Bedrock options with filtering set true arrive as Java recipe book settings.
        this.clientbound(ClientboundBedrockPackets.SET_PLAYER_INVENTORY_OPTIONS, b -> BedrockTypes.INVENTORY_OPTIONS.write(b, new InventoryOptions(0, 0, true, 2, 2)));
        // The first two booleans of RECIPE_BOOK_SETTINGS are both true.
        final ByteBuf settings = this.next(ClientboundPackets26_3.RECIPE_BOOK_SETTINGS);
        assertTrue(settings.readBoolean()); // Open
        assertTrue(settings.readBoolean()); // Filtering

        // Java book 0 changed to open true, filtering false; the Bedrock options sent back carry
        // filtering false.
        this.serverbound(ServerboundPackets26_3.RECIPE_BOOK_CHANGE_SETTINGS, b -> {
            Types.VAR_INT.writePrimitive(b, 0);
            b.writeBoolean(true);
            b.writeBoolean(false);
        });
        final UserConnection.Packet sent = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.SET_PLAYER_INVENTORY_OPTIONS, sent.type());
        assertFalse(BedrockTypes.INVENTORY_OPTIONS.read(Unpooled.wrappedBuffer(sent.data())).filtering());
    }

    @Test
    void startGameHoldsWorldPacketsUntilThePong() {
        // startGame writes game type 1 (Creative), runtime id 9 and a server-authoritative
        // inventory, and each is checked on the session storage or tracker.
        this.clientbound(ClientboundBedrockPackets.START_GAME, this::startGame);
        assertEquals(GameType.Creative, this.user.get(GameSessionStorage.class).getLevelGameType());
        assertTrue(this.user.get(GameSessionStorage.class).isInventoryServerAuthoritative());
        assertEquals(9L, this.user.get(EntityTracker.class).getClientPlayer().runtimeId());
        // The Java client is sent a PING whose id the test echoes back below.
        final int ping = this.next(ClientboundPackets26_3.PING).readInt();

        // Packets that arrive before the pong are held: this difficulty produces nothing until the
        // matching PONG.
        this.clientbound(ClientboundBedrockPackets.SET_DIFFICULTY, b -> BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2));
        assertNull(this.user.pollClientbound());
        // A PONG with the same id releases the held CHANGE_DIFFICULTY.
        this.serverbound(ServerboundPackets26_3.PONG, b -> b.writeInt(ping));
        assertEquals(ClientboundPackets26_3.CHANGE_DIFFICULTY, this.user.pollClientbound().type());
    }

    @Test
    void gameTypeChangePublishesThePlayerMode() {
        final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 5L, 7L, 1, UUID.randomUUID());
        // The client player gets a native actor snapshot and the tracker is told native actors
        // have joined, so the mode change has a player to describe.
        player.setNativeActorSnapshot(new NativeActorMessage.Snapshot(player.javaUuid(), UUID.randomUUID(), true, 7L, "minecraft:player", "Steve", 1F, java.util.Set.of(), 0, 0, null, Map.of()));
        this.user.get(EntityTracker.class).setClientPlayer(player);
        this.user.get(EntityTracker.class).setNativeActorsJoined(true);
        this.register("viabedrock:player_mode_v1");

        // Bedrock game type 1 is set for the client player.
        this.clientbound(ClientboundBedrockPackets.SET_PLAYER_GAME_TYPE, b -> BedrockTypes.VAR_INT.write(b, 1));

        final ByteBuf payload = this.drainedPayload("viabedrock:player_mode_v1");
        final PlayerModeMessage message = PlayerModeMessage.TYPE.read(payload);
        // The player mode message is flagged as a change and carries game type 1.
        assertTrue(message.change());
        assertEquals(1, message.state().gameType());
    }

    @Test
    void otherPlayersGameTypeBecomesJavaGameMode() {
        final UUID uuid = UUID.randomUUID();
        // Runtime id 11 is tied to uuid so the update below can find the player.
        this.user.get(PlayerListStorage.class).addPlayer(uuid, 11L, "Alex");
        // Game type 1, runtime id 11 and an unsigned var long 0.
        this.clientbound(ClientboundBedrockPackets.UPDATE_PLAYER_GAME_TYPE, b -> {
            BedrockTypes.VAR_INT.write(b, 1);
            BedrockTypes.VAR_LONG.write(b, 11L);
            BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 0L);
        });

        final ByteBuf info = this.next(ClientboundPackets26_3.PLAYER_INFO_UPDATE);
        assertEquals(4, info.readByte()); // Game mode action
        // One entry for the uuid, with Java game mode 1.
        assertEquals(1, Types.VAR_INT.readPrimitive(info));
        assertEquals(uuid, Types.UUID.read(info));
        assertEquals(1, Types.VAR_INT.readPrimitive(info)); // Creative
    }

    @Test
    void titleWithoutNativeHudIsAJavaTitle() {
        this.clientbound(ClientboundBedrockPackets.SET_TITLE, b -> {
            // Three -1 VAR_INTs follow the text, then three zero bytes for the fields named beside
            // them.
            BedrockTypes.VAR_INT.write(b, 2); // Title
            BedrockTypes.STRING.write(b, "Welcome");
            for (int i = 0; i < 3; i++) BedrockTypes.VAR_INT.write(b, -1);
            b.writeZero(3); // Xuid, platform online id, filtered message
        });
        // The title text becomes the text field of the Java title component.
        assertEquals("Welcome", ((CompoundTag) Types.TAG.read(this.next(ClientboundPackets26_3.SET_TITLE_TEXT))).getString("text"));

        // A text object's rawtext shows as the text it resolves to.
        this.clientbound(ClientboundBedrockPackets.SET_TITLE, b -> {
            // The two rawtext pieces "Wel" and "come" are joined, giving "Welcome" on the action
            // bar.
            BedrockTypes.VAR_INT.write(b, 8); // Actionbar text object
            BedrockTypes.STRING.write(b, "{\"rawtext\":[{\"text\":\"Wel\"},{\"text\":\"come\"}]}");
            for (int i = 0; i < 3; i++) BedrockTypes.VAR_INT.write(b, -1);
            b.writeZero(3);
        });
        assertEquals("Welcome", ((CompoundTag) Types.TAG.read(this.next(ClientboundPackets26_3.SET_ACTION_BAR_TEXT))).getString("text"));
    }

    @Test
    void chatTextIsJavaSystemChat() {
        this.clientbound(ClientboundBedrockPackets.TEXT, b -> {
            // No translation flag, then the type bytes, source "Alex" and message "hi".
            b.writeBoolean(false);
            b.writeByte(1); // Authored
            b.writeByte(1); // Chat
            BedrockTypes.STRING.write(b, "Alex");
            BedrockTypes.STRING.write(b, "hi");
            b.writeZero(3); // Xuid, platform chat id, no filtered message
        });
        // The source and message are combined as "<Alex> hi" in one system chat text.
        assertEquals("<Alex> hi", ((CompoundTag) Types.TAG.read(this.next(ClientboundPackets26_3.SYSTEM_CHAT))).getString("text"));

        // A JSON text carries rawtext, shown as the text it resolves to.
        this.clientbound(ClientboundBedrockPackets.TEXT, b -> {
            // The JSON body's rawtext pieces "h" and "i" are joined, giving "hi".
            b.writeBoolean(false);
            b.writeByte(0); // Message only
            b.writeByte(10); // JSON
            BedrockTypes.STRING.write(b, "{\"rawtext\":[{\"text\":\"h\"},{\"text\":\"i\"}]}");
            b.writeZero(3);
        });
        assertEquals("hi", ((CompoundTag) Types.TAG.read(this.next(ClientboundPackets26_3.SYSTEM_CHAT))).getString("text"));
    }

    @Test
    void translatedTextIsJavaTranslatableChatWithItsParameters() {
        this.clientbound(ClientboundBedrockPackets.TEXT, b -> {
            // Translation flag set; the key and one parameter carry a leading percent sign.
            b.writeBoolean(true);
            b.writeByte(2); // Parameters
            b.writeByte(2); // Translation
            BedrockTypes.STRING.write(b, "%multiplayer.player.joined");
            BedrockTypes.STRING_ARRAY.write(b, new String[]{"Steve", "%entity.zombie.name"});
            b.writeZero(3); // Xuid, platform chat id, no filtered message
        });
        // The leading percent sign is removed from the key, giving translate
        // "multiplayer.player.joined".
        final CompoundTag chat = (CompoundTag) Types.TAG.read(this.next(ClientboundPackets26_3.SYSTEM_CHAT));
        assertEquals("multiplayer.player.joined", chat.getString("translate"));
        // A plain parameter stays text; a parameter starting with a percent sign becomes a
        // translate component with no text field.
        final ListTag<CompoundTag> with = chat.getListTag("with", CompoundTag.class);
        assertEquals("Steve", with.get(0).getString("text"));
        assertEquals("entity.zombie.name", with.get(1).getString("translate"));
        assertFalse(with.get(1).contains("text"));
    }

    @Test
    void bossBarBecomesJavaBossBar() {
        this.clientbound(ClientboundBedrockPackets.BOSS_EVENT, b -> {
            // Boss id 4, add, the same title twice, health 0.5 as a little-endian float, colour 7
            // and a zero byte.
            BedrockTypes.VAR_LONG.write(b, 4L);
            b.writeByte(0); // Add
            BedrockTypes.STRING.write(b, "Wither");
            BedrockTypes.STRING.write(b, "Wither");
            b.writeFloatLE(0.5F);
            b.writeByte(7); // White
            b.writeByte(0);
        });

        // The boss UUID is read past; the Java packet then holds operation 0, the title, health
        // 0.5 as a big-endian float and colour 6.
        final ByteBuf boss = this.next(ClientboundPackets26_3.BOSS_EVENT);
        Types.UUID.read(boss);
        assertEquals(0, Types.VAR_INT.readPrimitive(boss)); // Add
        assertEquals("Wither", ((CompoundTag) Types.TAG.read(boss)).getString("text"));
        assertEquals(0.5F, boss.readFloat());
        assertEquals(6, Types.VAR_INT.readPrimitive(boss)); // Java white
    }

    @Test
    void serverFormReachesTheNativeScreen() {
        // nativeUiContext confirms generation 3, which is the first number in the expected
        // message.
        this.nativeUiContext(NativeFormMessage.CHANNEL);
        this.clientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 7);
            BedrockTypes.STRING.write(b, "{\"type\":\"form\"}");
        });
        // The form reaches the native channel as generation 3, form id 7 and the form JSON
        // unchanged.
        assertEquals(new NativeFormMessage(3, 7, "{\"type\":\"form\"}"), NativeFormMessage.TYPE.read(this.drainedPayload(NativeFormMessage.CHANNEL)));
    }

    @Test
    void npcDialogueReachesTheNativeScreen() {
        this.nativeUiContext(NativeNpcDialogueMessage.CHANNEL);
        this.clientbound(ClientboundBedrockPackets.NPC_DIALOGUE, b -> {
            b.writeLongLE(12L);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Open
            BedrockTypes.STRING.write(b, "Hello");
            BedrockTypes.STRING.write(b, "intro");
            BedrockTypes.STRING.write(b, "Guide");
            BedrockTypes.STRING.write(b, "[{\"button_name\":\"Bye\",\"type\":1}]");
        });
        // The response identifier is built from runtime id 12, and the button's button_name shows
        // up as "name" in the inputs JSON.
        final NativeNpcDialogueMessage message = NativeNpcDialogueMessage.TYPE.read(this.drainedPayload(NativeNpcDialogueMessage.CHANNEL));
        assertEquals("viabedrock:npc/12", message.responseIdentifier());
        assertTrue(message.inputs().contains("\"name\":\"Bye\""));
    }

    @Test
    void joinSendsTheGameRules() {
        // Game rules arrive before the spawn status; the Java GAME_RULE_VALUES is checked after
        // PLAY_STATUS 3.
        this.clientbound(ClientboundBedrockPackets.GAME_RULES_CHANGED, b -> BedrockTypes.GAME_RULE_ARRAY.write(b, new GameRule[]{new GameRule("dodaylightcycle", false)}));
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(3));
        final ByteBuf rules = this.next(ClientboundPackets26_3.GAME_RULE_VALUES);
        // Only a count above zero is checked, not which rules were sent.
        assertTrue(Types.VAR_INT.readPrimitive(rules) > 0);
    }

    @Test
    void packsInfoAsksForTheMissingPacks() {
        // The protocol answers the pack offer at once with a RESOURCE_PACK_CLIENT_RESPONSE.
        this.clientbound(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, this::packsInfo);
        final ByteBuf response = this.nextServerboundExactly(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE);
        // The reply names the single offered pack as PACK followed by "_1.0.0".
        assertEquals(1, response.readByte()); // Send packs
        assertEquals("send_packs", BedrockTypes.STRING.read(response));
        assertEquals(1, response.readByte());
        assertEquals(PACK + "_1.0.0", BedrockTypes.STRING.read(response));
    }

    @Test
    void downloadedPackStackIsPushedToTheJavaClient() throws Exception {
        // joinPacks runs the whole download and returns the converted Java pack after its SHA-1
        // check.
        final byte[] converted = this.joinPacks();
        // The top of the Bedrock pack stack is the downloaded pack, as read from its manifest
        // header uuid.
        assertEquals(PACK.toString(), this.user.get(ResourcePackStorage.class).getPackStackTopToBottom().iterator().next()
                .content().getJson("manifest.json").getAsJsonObject("header").get("uuid").getAsString());
        // The converted pack's pack.mcmeta holds the metadata section whose sources key gives the
        // UI token.
        final JsonObject sources = new ZipContent(converted).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION);
        // A confirmation for generation 1 with the token derived from those sources is accepted.
        assertTrue(this.user.get(ResourcePackStorage.class).confirmUiContext(new NativeUiContext.Confirmation(1, NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(sources)))));
    }

    @Test
    void confirmedUiContextOpensServerFormsNatively() throws Exception {
        // The sources key from the pushed pack is the basis of the token confirmed below.
        final JsonObject sources = new ZipContent(this.joinPacks()).getJson("pack.mcmeta").getAsJsonObject(BedrockResourcePackPayloads.METADATA_SECTION);
        this.register(NativeFormMessage.CHANNEL);
        // Status 0 tells the protocol the pushed pack loaded on the Java client, before the UI
        // context is confirmed.
        this.serverbound(ServerboundPackets26_3.RESOURCE_PACK, b -> {
            Types.UUID.write(b, this.pushedPack);
            Types.VAR_INT.writePrimitive(b, 0); // Successfully loaded
        });
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeUiContext.CHANNEL);
            // Generation 2 with the pack's token; the form that follows is sent natively under
            // that generation.
            NativeUiContext.Confirmation.TYPE.write(b, new NativeUiContext.Confirmation(2, NativeUiContext.token(BedrockResourcePackPayloads.sourcesKey(sources))));
        });
        this.clientbound(ClientboundBedrockPackets.MODAL_FORM_REQUEST, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 4);
            BedrockTypes.STRING.write(b, "{\"type\":\"modal\"}");
        });
        // Form id 4 reaches the native channel as generation 2 with its JSON unchanged.
        assertEquals(new NativeFormMessage(2, 4, "{\"type\":\"modal\"}"), NativeFormMessage.TYPE.read(this.drainedPayload(NativeFormMessage.CHANNEL)));
    }

    @Test
    void blobCacheMissResponseFillsTheCache() {
        // One blob with id 42 as a little-endian long and three bytes.
        this.clientbound(ClientboundBedrockPackets.CLIENT_CACHE_MISS_RESPONSE, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            b.writeLongLE(42L);
            BedrockTypes.BYTE_ARRAY.write(b, new byte[]{1, 2, 3});
        });
        // The miss response sends nothing to Java; the bytes are stored under blob id 42.
        assertNull(this.user.pollClientbound());
        assertArrayEquals(new byte[]{1, 2, 3}, this.user.get(BlobCache.class).getBlob(42L));
    }

    @Test
    void transferReachesJavaUnlessItReloadsTheWorld() {
        // Without a world reload the Bedrock transfer becomes a Java TRANSFER.
        this.clientbound(ClientboundBedrockPackets.TRANSFER, b -> this.transfer(b, false));
        final ByteBuf transfer = this.next(ClientboundPackets26_3.TRANSFER);
        assertEquals("play.example.net", Types.STRING.read(transfer));
        // The port is written little-endian on the Bedrock side and read as a VAR_INT on the Java
        // side: 19133 in both.
        assertEquals(19133, Types.VAR_INT.readPrimitive(transfer));
        assertFalse(transfer.isReadable()); // The gathering stays behind

        // With a world reload requested, nothing is sent to the Java client.
        this.clientbound(ClientboundBedrockPackets.TRANSFER, b -> this.transfer(b, true));
        assertNull(this.user.pollClientbound());
    }

    @Test
    void javaGameRuleChangeBecomesABedrockCommand() {
        this.serverbound(ServerboundPackets26_3.SET_GAME_RULE, b -> {
            // Two rule changes; the first names a rule with no Bedrock counterpart and is skipped.
            Types.VAR_INT.writePrimitive(b, 2);
            for (final String part : new String[]{"minecraft:no_such_rule", "true", "minecraft:keep_inventory", "true"}) Types.STRING.write(b, part);
        });
        // minecraft:keep_inventory becomes the Bedrock name keepInventory in a single
        // COMMAND_REQUEST.
        assertEquals("gamerule keepInventory true", BedrockTypes.STRING.read(this.nextServerboundExactly(ServerboundBedrockPackets.COMMAND_REQUEST)));
        assertNull(this.user.pollServerbound());
    }

    @Test
    void unhandledPacketsAreDroppedAndPingsAnsweredLocally() {
        // SET_HEALTH and CHAT_ACK produce nothing; the ping request with 77 is answered locally.
        this.clientbound(ClientboundBedrockPackets.SET_HEALTH, b -> BedrockTypes.VAR_INT.write(b, 20));
        this.serverbound(ServerboundPackets26_3.CHAT_ACK, b -> Types.VAR_INT.writePrimitive(b, 1));
        this.serverbound(ServerboundPackets26_3.PING_REQUEST, b -> b.writeLong(77L));
        // Nothing reaches the Bedrock server, and the first clientbound packet is the
        // PONG_RESPONSE carrying 77.
        assertNull(this.user.pollServerbound());
        final UserConnection.Packet pong = this.user.pollClientbound();
        assertEquals(ClientboundPackets26_3.PONG_RESPONSE, pong.type());
        assertEquals(77L, Unpooled.wrappedBuffer(pong.data()).readLong());
    }

    @Test
    void viewDistanceBecomesTheChunkRadiusRequest() {
        this.serverbound(ServerboundPackets26_3.CLIENT_INFORMATION, b -> {
            // Locale, view distance 12, then seven zero bytes for the remaining settings.
            Types.STRING.write(b, "en_us");
            b.writeByte(12);
            b.writeZero(7); // Chat, colours, skin parts, hand, filtering, listing, particles
        });
        // The request carries 12 as a VAR_INT, then 12 as a byte, and nothing after.
        final ByteBuf request = this.nextServerboundExactly(ServerboundBedrockPackets.REQUEST_CHUNK_RADIUS);
        assertEquals(12, BedrockTypes.VAR_INT.read(request));
        assertEquals(12, request.readByte());
        assertFalse(request.isReadable());
    }

    @Test
    void playerListAddsAndRemovesPlayers() {
        final UUID[] uuids = {UUID.randomUUID(), UUID.randomUUID()};
        this.clientbound(ClientboundBedrockPackets.PLAYER_LIST, b -> {
            // Two add entries, with runtime ids 20 and 21 and names Player0 and Player1.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2);
            for (int i = 0; i < 2; i++) {
                b.writeByte(1); // Add
                b.writeByte(0); // Legacy add
                BedrockTypes.UUID.write(b, uuids[i]);
                BedrockTypes.VAR_LONG.write(b, 20L + i);
                for (final String part : new String[]{"Player" + i, "", ""}) BedrockTypes.STRING.write(b, part); // Name, xuid, chat id
                b.writeIntLE(7); // Build platform
                // Each entry carries the same test skin from skin().
                BedrockTypes.SKIN.write(b, this.skin());
                b.writeZero(3 + 4); // Teacher, host, sub-client, colour
            }
        });
        final PlayerListStorage players = this.user.get(PlayerListStorage.class);
        // Runtime id 21 is the second entry: 20 + 1, so it maps to uuids[1] and "Player1".
        assertEquals(new Pair<>(uuids[1], "Player1"), players.getPlayer(21L));

        this.clientbound(ClientboundBedrockPackets.PLAYER_LIST, b -> {
            // One remove entry for uuids[0]; the other player stays listed.
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            b.writeByte(0); // Remove
            b.writeByte(1); // Legacy remove
            BedrockTypes.UUID.write(b, uuids[0]);
        });
        assertFalse(players.containsPlayer(uuids[0]));
        assertTrue(players.containsPlayer(uuids[1]));
    }

    @Test
    void skinChangeIsSentAndConfirmedByTheServersEcho() {
        // The client player's first id, 5L, matches the player list entry added below under 5L
        // with uuid.
        final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 5L, 7L, 1, UUID.randomUUID());
        player.setInitiallySpawned(true);
        this.user.get(EntityTracker.class).setClientPlayer(player);
        final UUID uuid = UUID.randomUUID();
        this.user.get(PlayerListStorage.class).addPlayer(uuid, 5L, "Steve");
        // Both the fragment and result channels are registered so the result can be sent back.
        this.register(NativeSkinFragment.CHANNEL + "\0" + NativeSkinChange.Result.CHANNEL);
        final UUID request = UUID.randomUUID();
        // The encoded skin is split into NativeSkinChange parts, each sent as its own custom
        // payload under the same request id.
        NativeSkinChange.split(request, NativeSkinFragment.encode(this.skin()), change -> this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeSkinChange.CHANNEL);
            NativeSkinChange.TYPE.write(b, change);
        }));

        final UserConnection.Packet sent = this.user.pollServerbound();
        assertEquals(ServerboundBedrockPackets.PLAYER_SKIN, sent.type());
        // The PLAYER_SKIN sent to the server carries the UUID found under runtime id 5.
        assertEquals(uuid, BedrockTypes.UUID.read(Unpooled.wrappedBuffer(sent.data())));
        // Payloads sent while the skin was uploaded are drained so only the result remains.
        this.drainClientbound();
        // The echo repeats the sent bytes, which confirms the change as a Result with the request
        // id and true.
        this.clientbound(ClientboundBedrockPackets.PLAYER_SKIN, b -> b.writeBytes(sent.data())); // The server's echo
        assertEquals(new NativeSkinChange.Result(request, true), NativeSkinChange.Result.TYPE.read(this.drainedPayload(NativeSkinChange.Result.CHANNEL)));
    }

    /**
     * A client UI context confirmed for a pack stack loaded on the client, generation 3.
     */
    private void nativeUiContext(final String channel) {
        // A token from "test" is stored and the pack stack marked as loaded, so the later
        // confirmation of generation 3 has something to match.
        final ResourcePackStorage packs = this.user.get(ResourcePackStorage.class);
        final String token = NativeUiContext.token("test");
        packs.setUiContextToken(token);
        packs.setLoadedOnJavaClient();
        this.register(channel);
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, NativeUiContext.CHANNEL);
            NativeUiContext.Confirmation.TYPE.write(b, new NativeUiContext.Confirmation(3, token));
        });
    }

    /**
     * The server's one pack offered, downloaded in two chunks and stacked; returns the Java pack
     * pushed to the client, fetched from its address and checked against its SHA-1.
     */
    private byte[] joinPacks() throws Exception {
        // A minimal Bedrock pack: a zip holding only manifest.json with PACK's uuid and version
        // 1.0.0.
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write(("{\"format_version\":2,\"header\":{\"uuid\":\"" + PACK + "\",\"version\":[1,0,0]},\"modules\":[]}").getBytes(StandardCharsets.UTF_8));
        }
        final byte[] pack = bytes.toByteArray();
        final String id = PACK + "_1.0.0";
        // The pack offer triggers the send_packs response, which is polled away here.
        this.clientbound(ClientboundBedrockPackets.RESOURCE_PACKS_INFO, this::packsInfo);
        this.nextServerboundExactly(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE); // Send packs
        // Chunk size is pack.length - 10 with 2 chunks; for a 200-byte zip that is 190, so chunk 0
        // covers bytes 0 to 189 and chunk 1 the last 10.
        this.clientbound(ClientboundBedrockPackets.RESOURCE_PACK_DATA_INFO, b -> {
            BedrockTypes.STRING.write(b, id);
            b.writeIntLE(pack.length - 10);
            b.writeIntLE(2); // Chunks
            b.writeLongLE(pack.length);
            // A hash of 32 zero bytes, then a false flag and pack type 1.
            BedrockTypes.BYTE_ARRAY.write(b, new byte[32]);
            b.writeBoolean(false);
            b.writeByte(1); // Resources
        });
        // Each chunk is answered for whichever index the protocol requests, at offset index times
        // the chunk size.
        for (int chunk = 0; chunk < 2; chunk++) {
            final ByteBuf request = this.nextServerboundExactly(ServerboundBedrockPackets.RESOURCE_PACK_CHUNK_REQUEST);
            assertEquals(id, BedrockTypes.STRING.read(request));
            final int index = request.readIntLE();
            final int offset = index * (pack.length - 10);
            this.clientbound(ClientboundBedrockPackets.RESOURCE_PACK_CHUNK_DATA, b -> {
                BedrockTypes.STRING.write(b, id);
                b.writeIntLE(index);
                b.writeLongLE(offset);
                // Math.min trims the last chunk so it ends at the end of the zip.
                BedrockTypes.BYTE_ARRAY.write(b, Arrays.copyOfRange(pack, offset, Math.min(pack.length, offset + pack.length - 10)));
            });
        }
        // After both chunks the protocol reports that it has all packs.
        assertEquals(2, this.nextServerboundExactly(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE).readByte()); // Have all packs
        this.clientbound(ClientboundBedrockPackets.RESOURCE_PACK_STACK, b -> {
            b.writeBoolean(false);
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
            // One stack entry: uuid, version, an empty string and "1.21.0".
            for (final String part : new String[]{PACK.toString(), "1.0.0", "", "1.21.0"}) BedrockTypes.STRING.write(b, part);
            b.writeIntLE(0); // Experiments
            b.writeBoolean(false);
            b.writeBoolean(false);
        });
        // The stack makes the protocol report completion, after which it pushes a Java pack.
        assertEquals(3, this.nextServerboundExactly(ServerboundBedrockPackets.RESOURCE_PACK_CLIENT_RESPONSE).readByte()); // Completed

        final ByteBuf push = this.next(ClientboundPackets26_3.RESOURCE_PACK_PUSH);
        // The push gives the pack UUID, the download URL and the expected SHA-1 as hex.
        this.pushedPack = Types.UUID.read(push);
        final String url = Types.STRING.read(push);
        final String sha1 = Types.STRING.read(push);
        final byte[] converted;
        // HttpClient is AutoCloseable, so the try block closes it after the download.
        try (HttpClient http = HttpClient.newHttpClient()) {
            converted = http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
        }
        // The downloaded bytes must hash to the SHA-1 the push announced.
        assertEquals(sha1, HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(converted)));
        return converted;
    }

    /**
     * Not required, no add-ons, scripts or world template, and one plain pack.
     */
    private void packsInfo(final ByteBuf b) {
        // Four zero bytes for the flags named in the doc comment, then a zero UUID and an empty
        // string.
        b.writeZero(4);
        BedrockTypes.UUID.write(b, new UUID(0L, 0L));
        BedrockTypes.STRING.write(b, "");
        // A single entry, PACK at version 1.0.0 with size 1024.
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1);
        BedrockTypes.UUID.write(b, PACK);
        BedrockTypes.STRING.write(b, "1.0.0");
        b.writeLongLE(1024L);
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(b, ""); // Content key, subpack, identity
        b.writeZero(3);
        BedrockTypes.STRING.write(b, ""); // CDN url
    }

    /**
     * The body of the next packet to the server, which must be of the type.
     */
    private ByteBuf nextServerboundExactly(final PacketType type) {
        // If nothing is queued, pollServerbound returns null and packet.type() throws
        // NullPointerException, failing the test.
        final UserConnection.Packet packet = this.user.pollServerbound();
        assertEquals(type, packet.type());
        return Unpooled.wrappedBuffer(packet.data());
    }

    /**
     * Writes a START_GAME body field by field; each writeZero count follows the fields named
     * beside it, and a wrong count shifts every field after it.
     */
    private void startGame(final ByteBuf b) {
        // Entity id 8, then runtime id 9, which the tests read back as the client player's runtime
        // id.
        BedrockTypes.VAR_LONG.write(b, 8L);
        BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, 9L);
        BedrockTypes.VAR_INT.write(b, 5); // Player game type
        b.writeZero(4 * 5 + 8 + 2); // Position, rotation, seed, biome type
        BedrockTypes.STRING.write(b, "");
        BedrockTypes.VAR_INT.write(b, 0); // Dimension
        BedrockTypes.VAR_INT.write(b, 1); // Generator
        // Game type 1 here is what the session reports as GameType.Creative.
        BedrockTypes.VAR_INT.write(b, 1); // Creative
        b.writeBoolean(false);
        BedrockTypes.VAR_INT.write(b, 2); // Difficulty
        b.writeZero(3 + 1 + 1 + 2 + 1 + 1 + 1); // Spawn, achievements, editor type and flags, day cycle, education offer and features
        BedrockTypes.STRING.write(b, "");
        b.writeZero(8 + 3 + 2 + 2); // Rain, lightning, flags, broadcast modes, commands and packs
        BedrockTypes.GAME_RULE_ARRAY.write(b, new GameRule[0]);
        b.writeIntLE(0); // Experiments
        b.writeZero(1 + 2 + 1 + 4 + 9 + 1); // Toggled, bonus chest, map, permission, tick range, flags, emote chat
        BedrockTypes.STRING.write(b, "1.21.0");
        b.writeZero(8 + 1); // World size, new nether
        for (int i = 0; i < 2; i++) BedrockTypes.STRING.write(b, "");
        b.writeZero(1 + 1 + 1 + 1 + 1); // Experimental gameplay, chat restriction, interactions, editor policy, anonymous drops
        for (int i = 0; i < 3; i++) BedrockTypes.STRING.write(b, "");
        b.writeZero(1 + 1 + 1 + 8 + 1); // Trial, rewind, block breaking, tick, enchantment seed
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Blocks
        BedrockTypes.STRING.write(b, "");
        // This true is what isInventoryServerAuthoritative reports.
        b.writeBoolean(true); // Server-authoritative inventory
        BedrockTypes.STRING.write(b, ""); // Engine
        BedrockTypes.TAG.write(b, new CompoundTag()); // Player properties
        b.writeZero(8 + 16 + 1 + 1 + 1 + 1 + 4); // Palette checksum, template id, flags, no join info, four identifiers
    }

    /**
     * A transfer to play.example.net:19133 that carries a gathering: its experience, creator and
     * server, with no world or target.
     */
    private void transfer(final ByteBuf b, final boolean reloadWorld) {
        // Host and port, then the reload flag chosen by the caller, then the gathering fields.
        BedrockTypes.STRING.write(b, "play.example.net");
        // The port is written as a little-endian short, as the Bedrock packet carries it.
        b.writeShortLE(19133);
        b.writeBoolean(reloadWorld);
        b.writeBoolean(true); // Gathering
        BedrockTypes.UUID.write(b, new UUID(0L, 1L));
        BedrockTypes.STRING.write(b, "experience");
        b.writeZero(2); // No world id or name
        BedrockTypes.STRING.write(b, "creator");
        b.writeZero(2); // No target or scenario
        BedrockTypes.optional(BedrockTypes.STRING).write(b, "server");
    }

    private SkinData skin() {
        // A 64 by 64 ARGB skin image, a 1 by 1 cape image, geometry "skin-full" and arm size
        // "wide", with other fields empty or false.
        return new SkinData("skin", "{}", new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB), List.of(), new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB),
                "", "", "", false, false, false, false, "", "skin-full", "wide", "", List.of(), List.of(), false, "", "");
    }

    /**
     * An item registry holding minecraft:stick (Java id 800) and the codecs that use it.
     */
    private void items() {
        // The Java item ids are loaded into the static MAPPINGS: 800 for the stick and 950 for the
        // fallback item.
        BedrockProtocol.MAPPINGS.loadJavaItems(Map.of("minecraft:stick", 800, ItemRewriter.JAVA_FALLBACK_ITEM, 950));
        // The registry maps minecraft:stick to Bedrock id 5, the id stick() uses.
        this.clientbound(ClientboundBedrockPackets.ITEM_REGISTRY, b -> ItemRewriter.ITEM_ENTRIES.write(b,
                new ItemEntry[]{new ItemEntry("minecraft:stick", (short) 5, false, ItemVersion.Legacy, null)}));
        // A client player is set here, so tests that call items() already have one.
        this.user.get(EntityTracker.class).setClientPlayer(new ClientPlayerEntity(this.user, 1L, 1L, 1, UUID.randomUUID()));
    }

    private Type<BedrockItem> itemType() {
        // The codec depends on the registry the connection holds, so it must be fetched after
        // items() has run.
        return this.user.get(ItemRewriter.class).itemType();
    }

    private BedrockItem stick(final int amount, final int netId) {
        // Bedrock id 5 matches the registry entry for minecraft:stick; the net id is what item
        // stack responses refer to.
        final BedrockItem item = new BedrockItem(5, (short) 0, amount);
        item.setNetId(netId);
        return item;
    }

    /**
     * The next custom payload on the channel, past its channel name.
     */
    private ByteBuf drainedPayload(final String channel) {
        // Payloads before the match and the matched one are all taken from the queue; the returned
        // buffer sits just past the channel name.
        for (final ByteBuf payload : this.drainClientbound()) {
            if (Types.STRING.read(payload).equals(channel)) return payload;
        }
        throw new AssertionError("No " + channel);
    }

    /**
     * A Java custom click action: identifier, then the length-prefixed NBT payload.
     */
    private void clickAction(final String identifier, final CompoundTag payload) {
        // The NBT is written to its own buffer first so its bytes can be sent with a length
        // prefix.
        final ByteBuf tag = Unpooled.buffer();
        Types.TAG.write(tag, payload);
        this.serverbound(ServerboundPackets26_3.CUSTOM_CLICK_ACTION, b -> {
            Types.STRING.write(b, identifier);
            Types.BYTE_ARRAY_PRIMITIVE.write(b, ByteBufUtil.getBytes(tag));
        });
    }

    private void emoteAction(final EmoteAction action) {
        // Each emote action goes in a CUSTOM_PAYLOAD on EmoteAction.CHANNEL.
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, EmoteAction.CHANNEL);
            EmoteAction.TYPE.write(b, action);
        });
    }

    private void register(final String channels) {
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, "minecraft:register");
            // The channel list is raw UTF-8 with no length prefix; several channels are joined by
            // NUL bytes.
            b.writeBytes(channels.getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * The custom payloads sent to the client so far.
     */
    private List<ByteBuf> drainClientbound() {
        final List<ByteBuf> payloads = new ArrayList<>();
        // Polls until the queue is empty; packets of any other type are discarded.
        for (UserConnection.Packet packet; (packet = this.user.pollClientbound()) != null; ) {
            if (packet.type() == ClientboundPackets26_3.CUSTOM_PAYLOAD) payloads.add(Unpooled.wrappedBuffer(packet.data()));
        }
        return payloads;
    }

}
