/*
 * Checks the translation of Java client input into Bedrock serverbound packets, along with clock
 * and input-lock packets sent back to Java. Each instance installs the protocol in the play state
 * and registers an already spawned client player with ids 1 and 9. Most tests send a Java movement
 * and a client tick end through tick(), which makes the connection emit one PLAYER_AUTH_INPUT.
 * authInput() parses the fixed head of that packet and hands back the remaining buffer for tests
 * that inspect item stack requests and block actions. Other helpers pull player actions, inventory
 * transactions and varint runs off the serverbound queue, which the tests consume strictly in
 * order.
 */
package net.draberia.viabedrock.protocol;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.State;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerMiningInput;
import net.draberia.viabedrock.api.model.PlayerPosture;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemStackRequestActionType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseTriggerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemVersion;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.data.generated.java.RegistryKeys;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.GameRule;
import net.draberia.viabedrock.protocol.model.ItemEntry;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InputPacketsTest extends ProtocolConnectionTest {

    /**
     * Player actions report this position. A use on its top face yields (3, 64, -4) as the block
     * above.
     */
    private static final BlockPosition BLOCK = new BlockPosition(3, 63, -4);

    InputPacketsTest() {
        this.user.addProtocol(new BedrockProtocol());
        this.user.getProtocolInfo().setState(State.PLAY);
        // The second id, 9, is the one the ANIMATE packet carries.
        final ClientPlayerEntity player = new ClientPlayerEntity(this.user, 1L, 9L, 1, UUID.randomUUID());
        player.setInitiallySpawned(true);
        this.user.get(EntityTracker.class).setClientPlayer(player);
    }

    @Test
    void movementAndKeysBecomeTheAuthInput() {
        // The byte 0x11 is forward plus jump. Nothing reaches the server until the tick end inside
        // tick().
        this.serverbound(ServerboundPackets26_3.PLAYER_INPUT, b -> b.writeByte(0x11)); // Forward and jump
        this.tick();

        final AuthInput input = this.authInput();
        // The Java feet height of 64 from tick() gains the 1.62 eye offset. Forward input appears
        // as move (0, 1), and the on-ground byte shows up as VerticalCollision.
        assertEquals(new Position3f(1F, 64F + 1.62F, 2F), input.position());
        assertEquals(new Position2f(0F, 1F), input.move());
        assertEquals(Set.of(PlayerAuthInputData.Up, PlayerAuthInputData.JumpDown, PlayerAuthInputData.Jumping, PlayerAuthInputData.JumpPressedRaw,
                PlayerAuthInputData.JumpCurrentRaw, PlayerAuthInputData.VerticalCollision), input.flags());
        // The first auth input on a fresh connection carries tick 1.
        assertEquals(1L, input.tick());
    }

    @Test
    void clientPredictionFrameIsBoundToTheTickOfItsAuthInput() {
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, PlayerPrediction.CHANNEL);
            // Client frame 42 is sent before the tick. The storage then ties it to tick 1, the
            // tick of the auth input that follows.
            PlayerPrediction.TYPE.write(b, new PlayerPrediction(42L, new Position3f(1F, 64F, 2F), new Position3f(0F, 0F, 0F), PlayerPosture.STANDING, false, true, false, false, 0F));
        });
        this.tick();

        assertEquals(1L, this.authInput().tick());
        assertEquals(42L, this.user.get(PlayerPredictionStorage.class).clientFrame(1L));
    }

    @Test
    void inputLocksReachTheClientAndHoldBackLockedKeys() {
        // The channel is registered first, so the connection may send its payload to the Java
        // client.
        this.register(PlayerInputPermissions.CHANNEL);
        // Play status 3 spawns the player. The drain loop then empties the queue so the next
        // payload read sees only the lock update.
        this.clientbound(ClientboundBedrockPackets.PLAY_STATUS, b -> b.writeInt(3)); // Player spawn
        while (this.user.pollClientbound() != null) ;
        this.clientbound(ClientboundBedrockPackets.UPDATE_CLIENT_INPUT_LOCKS, b -> BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, PlayerInputPermissions.Control.JUMP.mask()));
        assertEquals(new PlayerInputPermissions(PlayerInputPermissions.Control.JUMP.mask()), PlayerInputPermissions.TYPE.read(this.payload(PlayerInputPermissions.CHANNEL)));

        // The byte 0x10 asks for jump only. Jump is locked, so Jumping must be missing from the
        // auth input flags.
        this.serverbound(ServerboundPackets26_3.PLAYER_INPUT, b -> b.writeByte(0x10));
        this.tick();
        assertFalse(this.authInput().flags().contains(PlayerAuthInputData.Jumping));
    }

    @Test
    void dayTimeIsTheOverworldClockUntilTheDayCycleStops() {
        // Registry order fixes the Java ids: the_end is 0 and overworld is 1, which assertClock
        // expects.
        final CompoundTag clocks = new CompoundTag();
        clocks.put("minecraft:the_end", new CompoundTag());
        clocks.put("minecraft:overworld", new CompoundTag());
        BedrockProtocol.MAPPINGS.getJavaRegistries().put(RegistryKeys.WORLD_CLOCK, clocks);

        // Bedrock time 6000 becomes the overworld clock at 6000 with rate 1, at game time 0.
        this.clientbound(ClientboundBedrockPackets.SET_TIME, b -> BedrockTypes.VAR_INT.write(b, 6000));
        this.assertClock(this.next(ClientboundPackets26_3.SET_TIME), 0L, 6000L, 1F);

        this.clientbound(ClientboundBedrockPackets.GAME_RULES_CHANGED, b -> BedrockTypes.GAME_RULE_ARRAY.write(b, new GameRule[]{new GameRule("doDaylightCycle", false)}));
        // The tick end advances the game time from 0 to 1 and the clock from 6000 to 6001. The
        // stopped day cycle now shows as rate 0.
        this.serverbound(ServerboundPackets26_3.CLIENT_TICK_END, b -> {
        });
        this.assertClock(this.next(ClientboundPackets26_3.SET_TIME), 1L, 6001L, 0F);
    }

    @Test
    void worldClocksBecomeTheJavaClocksTheyName() {
        final CompoundTag clocks = new CompoundTag();
        clocks.put("minecraft:the_end", new CompoundTag());
        clocks.put("minecraft:overworld", new CompoundTag());
        BedrockProtocol.MAPPINGS.getJavaRegistries().put(RegistryKeys.WORLD_CLOCK, clocks);

        this.clientbound(ClientboundBedrockPackets.SYNC_WORLD_CLOCKS, b -> {
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 1); // Registry
            BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 2);
            this.clock(b, 0L, "minecraft:overworld", 1000, false);
            this.clock(b, 1L, "minecraft:the_end", 0, true);
        });
        final ByteBuf time = this.next(ClientboundPackets26_3.SET_TIME);
        // Each Java clock entry has an id, a varlong time and two floats. Only the second float,
        // the rate, is checked: 1 for running and 0 for paused.
        assertEquals(0L, time.readLong());
        assertEquals(2, Types.VAR_INT.readPrimitive(time));
        assertEquals(1, Types.VAR_INT.readPrimitive(time)); // The overworld at 1000, running
        assertEquals(1000L, Types.VAR_LONG.readPrimitive(time));
        time.readFloat();
        assertEquals(1F, time.readFloat());
        assertEquals(0, Types.VAR_INT.readPrimitive(time)); // The End at 0, paused
        assertEquals(0L, Types.VAR_LONG.readPrimitive(time));
        time.readFloat();
        assertEquals(0F, time.readFloat());
    }

    /**
     * Writes one Bedrock clock entry: runtime id, name, time, paused flag and zero time markers.
     */
    private void clock(final ByteBuf b, final long id, final String name, final int time, final boolean paused) {
        BedrockTypes.UNSIGNED_VAR_LONG.writePrimitive(b, id);
        BedrockTypes.STRING.write(b, name);
        BedrockTypes.VAR_INT.write(b, time);
        b.writeBoolean(paused);
        BedrockTypes.UNSIGNED_VAR_INT.writePrimitive(b, 0); // Time markers
    }

    @Test
    void finishedDigWithAToolSendsTheMineRequest() {
        // The pickaxe's Bedrock id is 318 and its net id is 7, in inventory slot 0.
        // Server-authoritative breaking makes digs go out as block actions inside the auth input.
        this.items(new ItemEntry("minecraft:diamond_pickaxe", 318, false, ItemVersion.Legacy, null));
        this.user.get(GameSessionStorage.class).setBlockBreakingServerAuthoritative(true);
        final BedrockItem pickaxe = new BedrockItem(318, (short) 0, 1);
        pickaxe.setNetId(7);
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(0, pickaxe);

        // Java dig action 0 starts breaking. Its auth input has no stack request but one block
        // action of type 0 at the block, with face 1.
        this.dig(0);
        this.tick();
        final ByteBuf started = this.authInput().rest();
        assertFalse(started.readBoolean()); // No item stack request
        assertTrue(started.readBoolean());
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(started));
        assertEquals(List.of(0, 3, 63, -4, 1), this.varInts(started, 5)); // One action: start break

        // Action 2 finishes the dig. It adds a mine-block stack request with the held pickaxe and
        // a predicted destroy action of type 26.
        this.dig(2);
        this.tick();
        final AuthInput finished = this.authInput();
        assertTrue(finished.flags().containsAll(Set.of(PlayerAuthInputData.PerformItemStackRequest, PlayerAuthInputData.PerformBlockActions)));
        assertTrue(finished.rest().readBoolean());
        // finished.rest() returns the same buffer each time, so every read continues where the
        // previous one stopped.
        BedrockTypes.VAR_INT.read(finished.rest()); // Request id
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(finished.rest()));
        assertEquals(ItemStackRequestActionType.ScreenHUDMineBlock.getValue(), BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(finished.rest()));
        // The action type is written again as a single byte inside the action body, after the
        // varint.
        assertEquals(ItemStackRequestActionType.ScreenHUDMineBlock.getValue(), finished.rest().readByte());
        assertEquals(List.of(0, 1), this.varInts(finished.rest(), 2)); // Hotbar slot, predicted damage
        // Stack id 7 is the net id given to the pickaxe above.
        assertEquals(7, finished.rest().readIntLE()); // Stack id
        BedrockTypes.STRING_ARRAY.read(finished.rest());
        finished.rest().readIntLE();
        assertTrue(finished.rest().readBoolean());
        assertEquals(1, BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(finished.rest()));
        assertEquals(List.of(26, 3, 63, -4, 1), this.varInts(finished.rest(), 5)); // Predicted destroy
        // The mine request stays pending in the tracker after it is sent.
        assertTrue(this.user.get(InventoryRequestTracker.class).hasPendingMineBlockRequest());
    }

    @Test
    void stoppedMiningInputHoldsBackTheContinuedBreak() {
        this.user.get(GameSessionStorage.class).setBlockBreakingServerAuthoritative(true);
        this.dig(0);
        this.tick();
        // The first tick carries the start-break action, and the next tick continues the break as
        // long as mining is held.
        this.authInput(); // Start break
        this.tick();
        assertTrue(this.authInput().flags().contains(PlayerAuthInputData.PerformBlockActions)); // Continue break

        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, PlayerMiningInput.CHANNEL);
            // Mining input false from the client stops the continued break actions on the
            // following tick.
            PlayerMiningInput.TYPE.write(b, new PlayerMiningInput(false));
        });
        this.tick();
        assertFalse(this.authInput().flags().contains(PlayerAuthInputData.PerformBlockActions));
    }

    @Test
    void buttonOfAContainerWithoutButtonsResendsIt() {
        // The connection's container 0 has no buttons. Clicking button 2 makes it resend the
        // contents to Java and forward nothing to the server.
        this.items();
        this.serverbound(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, b -> {
            Types.VAR_INT.writePrimitive(b, 0);
            Types.VAR_INT.writePrimitive(b, 2);
        });

        assertEquals(0, Types.VAR_INT.readPrimitive(this.next(ClientboundPackets26_3.CONTAINER_SET_CONTENT)));
        assertNull(this.user.pollServerbound());
    }

    @Test
    void blockUseIsATransactionAndTheSwingNamesIt() {
        this.items();
        // The fields are hand 0, the block, face 1, cursor (0.5, 1, 0.25), two false flags and
        // sequence 3.
        this.serverbound(ServerboundPackets26_3.USE_ITEM_ON, b -> {
            Types.VAR_INT.writePrimitive(b, 0);
            Types.BLOCK_POSITION1_14.write(b, BLOCK);
            Types.VAR_INT.writePrimitive(b, 1); // Up
            b.writeFloat(0.5F).writeFloat(1F).writeFloat(0.25F);
            b.writeBoolean(false).writeBoolean(false);
            Types.VAR_INT.writePrimitive(b, 3);
        });

        // One use produces three serverbound packets in order: a start-use-on action (28), an
        // item-use transaction, and a stop-use-on action (29) at the block above.
        assertEquals(List.of(28, 3, 63, -4), this.playerAction()); // Start use on
        final InventoryTransactionData.UseItemTransactionData use = (InventoryTransactionData.UseItemTransactionData) this.transaction().transactionData();
        assertEquals(ItemUseTriggerType.Player_Input, use.triggerType());
        assertEquals(BLOCK, use.blockPosition());
        assertEquals(new Position3f(0.5F, 1F, 0.25F), use.clickPosition());
        assertTrue(use.predictedSuccess());
        assertEquals(List.of(29, 3, 64, -4), this.playerAction()); // Stop use on, at the block above

        // The swing right after a block use becomes an ANIMATE with action 1 for runtime id 9 and
        // the optional name "interact".
        this.serverbound(ServerboundPackets26_3.SWING, b -> Types.VAR_INT.writePrimitive(b, 0));
        final ByteBuf animate = this.nextServerbound(ServerboundBedrockPackets.ANIMATE);
        assertEquals(1, animate.readUnsignedByte()); // Swing arm
        assertEquals(9L, BedrockTypes.UNSIGNED_VAR_LONG.read(animate));
        animate.readFloatLE();
        assertEquals("interact", BedrockTypes.optional(BedrockTypes.STRING).read(animate));
    }

    @Test
    void consumedItemUseTellsALegacyInventoryServerTheSlot() {
        this.items();
        // Three sticks with Bedrock id 5 are placed in slot 2. SET_CARRIED_ITEM then selects slot
        // 2, and the MOB_EQUIPMENT it causes is discarded.
        final BedrockItem sticks = new BedrockItem(5, (short) 0, 3);
        this.user.get(InventoryTracker.class).getInventoryContainer().setItem(2, sticks);
        this.serverbound(ServerboundPackets26_3.SET_CARRIED_ITEM, b -> b.writeShort(2));
        this.nextServerbound(ServerboundBedrockPackets.MOB_EQUIPMENT);
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, ItemUsePrediction.CHANNEL);
            // The prediction carries sequence 4, the same sequence as the USE_ITEM below, and
            // marks the item as consumed.
            ItemUsePrediction.TYPE.write(b, new ItemUsePrediction(4, true));
        });
        this.serverbound(ServerboundPackets26_3.USE_ITEM, b -> {
            Types.VAR_INT.writePrimitive(b, 0);
            Types.VAR_INT.writePrimitive(b, 4);
            b.writeFloat(0F).writeFloat(0F);
        });

        final BedrockInventoryTransaction transaction = this.transaction();
        assertEquals(ComplexInventoryTransaction_Type.ItemUseTransaction, transaction.transactionType());
        assertEquals(2, transaction.actions().getFirst().slot());
        // The transaction names slot 2 and the resulting count of 3 - 1 = 2.
        assertEquals(2, transaction.actions().getFirst().toItem().amount());
    }

    /**
     * Sends a Java dig for BLOCK with the given action, face byte 1 and sequence 1.
     */
    private void dig(final int action) {
        this.serverbound(ServerboundPackets26_3.PLAYER_ACTION, b -> {
            Types.VAR_INT.writePrimitive(b, action);
            Types.BLOCK_POSITION1_14.write(b, BLOCK);
            b.writeByte(1);
            Types.VAR_INT.writePrimitive(b, 1);
        });
    }

    /**
     * A Java movement to (1, 64, 2) on the ground, then the end of the client tick.
     */
    private void tick() {
        // The flags byte 1 means on the ground, which appears as VerticalCollision in the auth
        // input.
        this.serverbound(ServerboundPackets26_3.MOVE_PLAYER_POS_ROT, b -> b.writeDouble(1).writeDouble(64).writeDouble(2).writeFloat(90F).writeFloat(10F).writeByte(1));
        this.serverbound(ServerboundPackets26_3.CLIENT_TICK_END, b -> {
        });
    }

    /**
     * Reads a SET_TIME that holds exactly one clock, the one with id 1, and checks its game time,
     * clock time and rate.
     */
    private void assertClock(final ByteBuf time, final long gameTime, final long clockTime, final float rate) {
        assertEquals(gameTime, time.readLong());
        assertEquals(1, Types.VAR_INT.readPrimitive(time));
        assertEquals(1, Types.VAR_INT.readPrimitive(time)); // The overworld, second in the registry
        assertEquals(clockTime, Types.VAR_LONG.readPrimitive(time));
        assertEquals(0F, time.readFloat());
        assertEquals(rate, time.readFloat());
    }

    /**
     * Up to the tick and delta: the rest holds what the flags announce.
     */
    private AuthInput authInput() {
        // The skipped widths must match the packet layout exactly. The returned buffer is left
        // just after the delta and the empty item interaction, so reads on rest() start at the
        // stack request flag.
        final ByteBuf b = this.nextServerbound(ServerboundBedrockPackets.PLAYER_AUTH_INPUT);
        b.skipBytes(8); // Pitch, yaw
        final Position3f position = BedrockTypes.POSITION_3F.read(b);
        final Position2f move = BedrockTypes.POSITION_2F.read(b);
        b.skipBytes(4); // Head yaw
        final Set<PlayerAuthInputData> flags = BedrockTypes.AUTH_INPUT_DATA.read(b);
        for (int i = 0; i < 3; i++) BedrockTypes.UNSIGNED_VAR_INT.readPrimitive(b); // Input mode, play mode, interaction model
        b.skipBytes(8); // Interact rotation
        final long tick = BedrockTypes.UNSIGNED_VAR_LONG.read(b);
        b.skipBytes(12 + 1); // Delta, no item interaction
        return new AuthInput(position, move, flags, tick, b);
    }

    /**
     * Skips the runtime id and returns the action type followed by x, y and z.
     */
    private List<Integer> playerAction() {
        final ByteBuf action = this.nextServerbound(ServerboundBedrockPackets.PLAYER_ACTION);
        BedrockTypes.UNSIGNED_VAR_LONG.read(action);
        final int type = BedrockTypes.VAR_INT.read(action);
        final BlockPosition position = BedrockTypes.BLOCK_POSITION.read(action);
        return List.of(type, position.x(), position.y(), position.z());
    }

    private BedrockInventoryTransaction transaction() {
        // Parses with the connection's own transaction type, so item encoding follows the registry
        // loaded for this connection.
        return this.user.get(InventoryTransactionRewriter.class).getInventoryTransactionType().read(this.nextServerbound(ServerboundBedrockPackets.INVENTORY_TRANSACTION));
    }

    /**
     * Reads count signed varints in order and advances the buffer past them.
     */
    private List<Integer> varInts(final ByteBuf buffer, final int count) {
        final Integer[] values = new Integer[count];
        for (int i = 0; i < count; i++) values[i] = BedrockTypes.VAR_INT.read(buffer);
        return List.of(values);
    }

    /**
     * The server's item registry: a stick (id 5) and the given items.
     */
    private void items(final ItemEntry... more) {
        // Java ids are stick 800 and fallback 950. The stick is always the first registry entry,
        // with Bedrock id 5, and the extra entries follow it.
        BedrockProtocol.MAPPINGS.loadJavaItems(Map.of("minecraft:stick", 800, ItemRewriter.JAVA_FALLBACK_ITEM, 950));
        final ItemEntry[] entries = new ItemEntry[more.length + 1];
        entries[0] = new ItemEntry("minecraft:stick", 5, false, ItemVersion.Legacy, null);
        System.arraycopy(more, 0, entries, 1, more.length);
        this.clientbound(ClientboundBedrockPackets.ITEM_REGISTRY, b -> ItemRewriter.ITEM_ENTRIES.write(b, entries));
    }

    /**
     * A minecraft:register payload whose body is the given channel name written as UTF-8 bytes.
     */
    private void register(final String channels) {
        this.serverbound(ServerboundPackets26_3.CUSTOM_PAYLOAD, b -> {
            Types.STRING.write(b, "minecraft:register");
            b.writeBytes(channels.getBytes(StandardCharsets.UTF_8));
        });
    }

    /**
     * position, move, flags and tick are the parsed head, and rest is the live buffer positioned
     * after it.
     */
    private record AuthInput(Position3f position, Position2f move, Set<PlayerAuthInputData> flags, long tick, ByteBuf rest) {
    }

}
