/*
 * Translates the player's input between a Java client and a Bedrock server, and the Bedrock time
 * back to Java. Most serverbound Java packets are cancelled. Movement packets only record
 * position, rotation and collision in a per-connection InputState. Digging queues block actions
 * and a mine request there, and prediction frames wait there too. Once per Java client tick,
 * tick() sends one PLAYER_AUTH_INPUT built from that state and empties the queues. Item use,
 * entity interaction and non-authoritative digging send Bedrock player actions and inventory
 * transactions straight away. SET_TIME and SYNC_WORLD_CLOCKS become the Java SET_TIME clock list.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.nbt.tag.CompoundTag;
import com.viaversion.viaversion.api.connection.StorableObject;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ServerboundPackets26_3;
import com.viaversion.viaversion.util.Key;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.entity.ClientPlayerEntity;
import net.draberia.viabedrock.api.model.entity.Entity;
import net.draberia.viabedrock.api.util.PacketFactory;
import net.draberia.viabedrock.api.util.RegistryUtil;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ClientboundBedrockPackets;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.ComplexInventoryTransaction_Type;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InputMode;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceFlags;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InventorySourceType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ItemUseTriggerType;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.PlayerAuthInputData;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.TextProcessingEventOrigin;
import net.draberia.viabedrock.protocol.data.enums.java.generated.GameMode;
import net.draberia.viabedrock.protocol.data.generated.java.RegistryKeys;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.ComponentItemStackingProperties;
import net.draberia.viabedrock.protocol.model.ItemStackingProperties;
import net.draberia.viabedrock.protocol.model.LegacyItemStackingProperties;
import net.draberia.viabedrock.protocol.model.Position2f;
import net.draberia.viabedrock.protocol.model.Position3f;
import net.draberia.viabedrock.protocol.model.inventory.BedrockInventoryTransaction;
import net.draberia.viabedrock.protocol.model.inventory.InventoryActionData;
import net.draberia.viabedrock.protocol.model.inventory.InventorySource;
import net.draberia.viabedrock.protocol.model.inventory.InventoryTransactionData;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestAction;
import net.draberia.viabedrock.protocol.model.inventory.ItemStackRequestInfo;
import net.draberia.viabedrock.protocol.rewriter.BlockStateRewriter;
import net.draberia.viabedrock.protocol.rewriter.InventoryTransactionRewriter;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.BlockUseStorage;
import net.draberia.viabedrock.protocol.storage.ChunkTracker;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.GameRulesStorage;
import net.draberia.viabedrock.protocol.storage.GameSessionStorage;
import net.draberia.viabedrock.protocol.storage.InventoryRequestTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerPredictionStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.storage.WorldClockTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * The player's input: Java movement, digging, item use, hotbar and container buttons become the
 * Bedrock auth input, player actions and item use transactions; Bedrock input locks and the time
 * of day go back to Java.
 */
public final class InputPackets {

    /** Bedrock player actions. Start, abort and stop break share Java's dig action ids 0 to 2. */
    private static final int START_BREAK = 0;
    private static final int ABORT_BREAK = 1;
    /**
     * Queued by sendAuthInput on every tick that a survival dig is in progress and mining is held,
     * but only when no other block action is already waiting.
     */
    private static final int CONTINUE_BREAK = 18;
    /**
     * Queued when a block counts as destroyed: a stop of the dig, or a start in creative.
     */
    private static final int PREDICT_DESTROY_BLOCK = 26;
    /**
     * Used instead of START_BREAK when a start targets a block other than the one still being dug,
     * so the server sees the dig move on.
     */
    private static final int CONTINUE_DESTROY_BLOCK = 27;
    /**
     * Sent before an item use on a block when BlockUseStorage reports the use as a start;
     * STOP_ITEM_USE_ON closes it once the use completes or is released.
     */
    private static final int START_ITEM_USE_ON = 28;
    private static final int STOP_ITEM_USE_ON = 29;
    /** Item use transaction actions. */
    private static final int USE_ON_BLOCK = 0;
    private static final int USE_IN_AIR = 1;
    /**
     * Only sent when block breaking is not server-authoritative; otherwise PREDICT_DESTROY_BLOCK
     * carries the break.
     */
    private static final int DESTROY_BLOCK = 2;
    /** The item uses on an actor that interact with it and that attack it. */
    private static final int INTERACT = 0;
    private static final int ATTACK = 1;
    /** Java's interactions with an entity: an attack, and a use at a point on it. */
    private static final int JAVA_ATTACK = 1;
    private static final int JAVA_INTERACT_AT = 2;
    /**
     * The Bedrock Animate action byte that every Java swing becomes, whatever hand swung.
     */
    private static final short SWING_ARM = 1;
    /** Play mode "normal" and the crosshair interaction model of a mouse player. */
    private static final int NORMAL_PLAY = 0;
    private static final int CROSSHAIR = 1;

    /**
     * Binds each Java serverbound packet to a handler, and two Bedrock clientbound packets to Java
     * SET_TIME. Passing null as the target packet means the handler cancels and sends its own
     * Bedrock packets, or none. The handlers share state through state(user), so the movement and
     * hotbar values they store are what tick() later reads.
     */
    public static void register(final BedrockProtocol protocol) {
        // The four movement packets differ only in which fields they carry, so move() is told
        // whether position and rotation are present before the flags byte.
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_POS, null, wrapper -> move(wrapper, true, false));
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_POS_ROT, null, wrapper -> move(wrapper, true, true));
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_ROT, null, wrapper -> move(wrapper, false, true));
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_PLAYER_STATUS_ONLY, null, wrapper -> move(wrapper, false, false));
        // Position, yaw, pitch, on ground: the rotation goes with a predicted vehicle.
        protocol.registerServerbound(ServerboundPackets26_3.MOVE_VEHICLE, null, wrapper -> {
            // Nothing is sent here; the rotation waits for the next auth input, which only writes
            // it while a vehicle prediction exists.
            wrapper.cancel();
            // The vehicle's x, y and z are skipped; Bedrock takes the vehicle position from its
            // own prediction.
            for (int i = 0; i < 3; i++) wrapper.read(Types.DOUBLE);
            final float yaw = wrapper.read(Types.FLOAT);
            // Yaw comes first on the wire, but Position2f is built as (pitch, yaw), the same order
            // as the interact rotation in the auth input.
            state(wrapper.user()).vehicleRotation = new Position2f(wrapper.read(Types.FLOAT), yaw);
        });
        protocol.registerServerbound(ServerboundPackets26_3.SET_CARRIED_ITEM, ServerboundBedrockPackets.MOB_EQUIPMENT, wrapper -> {
            final UserConnection user = wrapper.user();
            final int slot = wrapper.read(Types.SHORT);
            final ItemRewriter items = user.get(ItemRewriter.class);
            final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
            // Only hotbar slots 0 to 8 change the held slot; any other value leaves hotbarSlot and
            // the pending item use prediction as they were.
            if (slot >= 0 && slot <= 8) {
                state(user).hotbarSlot = slot;
                // A prediction made for the item that was held no longer applies.
                user.get(PlayerInputStorage.class).clearItemUsePrediction();
            }
            // The state is already updated above, so a missing item rewriter or player still moves
            // the tracked slot, and only the Bedrock packet is dropped.
            if (slot < 0 || slot > 8 || items == null || player == null) {
                wrapper.cancel();
                return;
            }
            wrapper.write(BedrockTypes.UNSIGNED_VAR_LONG, player.runtimeId());
            // The item comes from the tracked player inventory at the same index; Bedrock hotbar
            // slots equal inventory slots 0 to 8.
            wrapper.write(items.itemType(), user.get(InventoryTracker.class).getInventoryContainer().getItem(slot));
            wrapper.write(Types.BYTE, (byte) slot); // Inventory slot
            wrapper.write(Types.BYTE, (byte) slot); // Hotbar slot
            wrapper.write(Types.BYTE, (byte) 0); // Inventory container
        });
        // Action, block, face, sequence. Drops, item release and hand swaps are not digging.
        protocol.registerServerbound(ServerboundPackets26_3.PLAYER_ACTION, null, wrapper -> {
            // The Bedrock side is produced by dig(); the trailing sequence number is never read.
            wrapper.cancel();
            final int action = wrapper.read(Types.VAR_INT);
            final BlockPosition position = wrapper.read(Types.BLOCK_POSITION1_14);
            final int face = wrapper.read(Types.UNSIGNED_BYTE);
            // Actions 0 to 2 are start, abort and stop digging; drops, item release and hand swaps
            // (3 and up) are ignored here.
            if (action <= 2 && wrapper.user().get(EntityTracker.class).getClientPlayer() != null) dig(wrapper.user(), action, position, face);
        });
        // Hand, block, face, cursor, inside block, world border hit, sequence.
        protocol.registerServerbound(ServerboundPackets26_3.USE_ITEM_ON, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final int hand = wrapper.read(Types.VAR_INT);
            final BlockPosition position = wrapper.read(Types.BLOCK_POSITION1_14);
            final int face = wrapper.read(Types.VAR_INT);
            final Position3f cursor = new Position3f(wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT));
            // The inside-block and world-border flags are read only to reach the sequence.
            wrapper.read(Types.BOOLEAN);
            wrapper.read(Types.BOOLEAN);
            final int sequence = wrapper.read(Types.VAR_INT);
            // Bedrock uses the held item only; the off hand's retry has no counterpart.
            if (hand != 0 || user.get(EntityTracker.class).getClientPlayer() == null) return;
            // The result is the block touching the clicked face, e.g. face 1 on (10, 64, 10) gives
            // (10, 65, 10); an unknown face keeps the clicked block.
            final BlockPosition result = offset(position, face);
            final BlockUseStorage blockUse = user.get(BlockUseStorage.class);
            // BlockUseStorage decides from the sequence whether this is a start, which trigger and
            // cursor to report and whether it succeeded.
            final BlockUseStorage.Use use = blockUse.begin(sequence, result, cursor);
            // Kept for the next SWING, which names this use's swing source, and the face for a
            // later stopItemUseOn.
            state(user).lastUse = use;
            state(user).useFace = face;
            if (use.start()) sendPlayerAction(user, START_ITEM_USE_ON, position, result, face);
            sendUseItem(user, USE_ON_BLOCK, use.trigger(), position, face, use.cursor(), use.successful(), List.of());
            // complete() can report a block whose use has ended; that use is then closed with
            // STOP_ITEM_USE_ON on the same face.
            final BlockPosition completed = blockUse.complete();
            if (completed != null) sendPlayerAction(user, STOP_ITEM_USE_ON, completed, completed, face);
        });
        // Entity, action, the point on it for a use there, the hand of a use, sneaking. On a
        // tracked actor an attack is the Bedrock attack, a use with the held item the interaction.
        protocol.registerServerbound(ServerboundPackets26_3.INTERACT, null, wrapper -> {
            wrapper.cancel();
            // The target is resolved before the action is read; an unknown Java id gives null and
            // the packet is dropped after its fields are read.
            final Entity target = wrapper.user().get(EntityTracker.class).getEntityByJavaId(wrapper.read(Types.VAR_INT));
            final int action = wrapper.read(Types.VAR_INT);
            // Only a use at a point carries the three offset floats; other actions use a zero
            // offset.
            final Position3f at = action == JAVA_INTERACT_AT ? new Position3f(wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT), wrapper.read(Types.FLOAT)) : Position3f.ZERO;
            // An attack has no hand field, so it counts as the main hand.
            final int hand = action == JAVA_ATTACK ? 0 : wrapper.read(Types.VAR_INT);
            // The client follows a use at a point with a plain use of the same click; only the former goes on.
            if (target == null || target.position() == null || hand != 0 || action != JAVA_ATTACK && action != JAVA_INTERACT_AT) return;
            // The click point is the target's Java position plus the offset, e.g. an entity at (5,
            // 64, 5) hit at (0, 1.2, 0) gives (5, 65.2, 5).
            useOnEntity(wrapper.user(), target, action == JAVA_ATTACK ? ATTACK : INTERACT, target.javaPosition().add(at.x(), at.y(), at.z()));
        });
        // Hand, sequence, yaw, pitch.
        protocol.registerServerbound(ServerboundPackets26_3.USE_ITEM, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final int hand = wrapper.read(Types.VAR_INT);
            final int sequence = wrapper.read(Types.VAR_INT);
            // Off-hand uses and uses before the client player exists send nothing.
            if (hand != 0 || user.get(EntityTracker.class).getClientPlayer() == null) return;
            // The prediction is matched by the Java sequence number and removed, so one prediction
            // is used for one use at most.
            final ItemUsePrediction prediction = user.get(PlayerInputStorage.class).takeItemUsePrediction(sequence);
            final List<InventoryActionData> actions = new ArrayList<>();
            // Without server-authoritative inventories the server is told the stack the client
            // predicted consumed.
            final BedrockItem held = heldItem(user);
            if (prediction != null && prediction.consumed() && !held.isEmpty() && !user.get(GameSessionStorage.class).isInventoryServerAuthoritative()) {
                final BedrockItem after = held.copy();
                // The held stack is copied and reduced by one; e.g. 16 becomes 15, and 1 becomes
                // the empty item below.
                after.setAmount(held.amount() - 1);
                actions.add(new InventoryActionData(new InventorySource(InventorySourceType.Container_Inventory, 0, InventorySourceFlags.No_Flag), state(user).hotbarSlot,
                        held, after.amount() == 0 ? BedrockItem.empty() : after));
            }
            // A use in the air has no block, so the position is zero, the face -1 and the click
            // point zero.
            sendUseItem(user, USE_IN_AIR, ItemUseTriggerType.Player_Input, new BlockPosition(0, 0, 0), -1, Position3f.ZERO, true, actions);
        });
        // The arm swing names what the last block use did.
        protocol.registerServerbound(ServerboundPackets26_3.SWING, ServerboundBedrockPackets.ANIMATE, wrapper -> {
            // The hand is dropped; Bedrock gets the same swing action for either hand.
            wrapper.read(Types.VAR_INT); // Hand
            final ClientPlayerEntity player = wrapper.user().get(EntityTracker.class).getClientPlayer();
            if (player == null) {
                wrapper.cancel();
                return;
            }
            final InputState state = state(wrapper.user());
            wrapper.write(Types.UNSIGNED_BYTE, SWING_ARM);
            wrapper.write(BedrockTypes.UNSIGNED_VAR_LONG, player.runtimeId());
            wrapper.write(BedrockTypes.FLOAT_LE, 0F); // Data
            // The source is the last block use's swing source name in lower case, or absent when
            // no block use happened since the previous swing.
            wrapper.write(BedrockTypes.optional(BedrockTypes.STRING), state.lastUse == null ? null : state.lastUse.swingSource().name().toLowerCase(Locale.ROOT));
            // Cleared so that a block use is named by one swing only.
            state.lastUse = null;
        });
        // Container, button: applied now, or after the item stack requests in flight.
        protocol.registerServerbound(ServerboundPackets26_3.CONTAINER_BUTTON_CLICK, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            // The Java container id is narrowed to a byte before lookup.
            final Container container = user.get(InventoryTracker.class).getContainerServerbound((byte) (int) wrapper.read(Types.VAR_INT));
            final int button = wrapper.read(Types.VAR_INT);
            if (container == null) return;
            final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
            // While item stack requests are pending, or a legacy off-hand reply is awaited, the
            // click is queued so it applies after them in order; otherwise the container handles
            // it now.
            final boolean handled = requests.hasPending() || requests.isWaitingForLegacyOffhand() ? requests.queueButtonClick(container, button) : container.handleButtonClick(button);
            // An unhandled click resends the whole container to the Java client so its own
            // predicted change is undone.
            if (!handled) PacketFactory.sendJavaContainerSetContent(user, container);
        });
        // Slot, selected item of the bundle in it, for the screen that is open.
        protocol.registerServerbound(ServerboundPackets26_3.BUNDLE_ITEM_SELECTED, null, wrapper -> {
            wrapper.cancel();
            final UserConnection user = wrapper.user();
            final short slot = (short) (int) wrapper.read(Types.VAR_INT);
            final int selected = wrapper.read(Types.VAR_INT);
            final InventoryTracker inventory = user.get(InventoryTracker.class);
            // With no container screen open, the player's inventory is the screen.
            final Container screen = inventory.getCurrentContainer() != null ? inventory.getCurrentContainer() : inventory.getInventoryContainer();
            final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
            // The same ordering rule as button clicks: apply now only when nothing is in flight,
            // else queue, and resync if queueing fails.
            if (!requests.hasPending() && !requests.isWaitingForLegacyOffhand()) screen.selectBundleItem(slot, selected);
            else if (!requests.queueBundleSelection(screen, slot, selected)) PacketFactory.sendJavaContainerSetContent(user, screen);
        });
        // Lock bits.
        protocol.registerClientbound(ClientboundBedrockPackets.UPDATE_CLIENT_INPUT_LOCKS, null, wrapper -> {
            wrapper.cancel();
            final PlayerInputStorage input = wrapper.user().get(PlayerInputStorage.class);
            // The lock bits replace the stored permissions, which sendAuthInput uses to filter the
            // raw input flags.
            input.setPermissions(new PlayerInputPermissions(wrapper.read(BedrockTypes.UNSIGNED_VAR_INT)));
            // The snapshot is sent at once so the Java client sees the new locks before the next
            // tick.
            input.sendSnapshot();
        });
        // The day time: it becomes the overworld clock, which runs while the day cycle is on.
        protocol.registerClientbound(ClientboundBedrockPackets.SET_TIME, ClientboundPackets26_3.SET_TIME, wrapper -> {
            // The Bedrock day time; the game time written to Java is the local tick counter, not
            // this value.
            final int time = wrapper.read(BedrockTypes.VAR_INT);
            final long tick = state(wrapper.user()).tick;
            final boolean running = daylightCycle(wrapper.user());
            final WorldClockTracker clocks = wrapper.user().get(WorldClockTracker.class);
            // The tracker remembers this time with the tick it arrived on and whether the day
            // cycle runs.
            clocks.setLegacyTime(tick, time, running);
            // The other current clocks are sent again with the overworld one, which is appended
            // last and paused while the day cycle is off.
            final List<WorldClockTracker.ClockUpdate> updates = new ArrayList<>(clocks.currentClocks((int) tick));
            updates.add(new WorldClockTracker.ClockUpdate("minecraft:overworld", time, !running));
            writeClocks(wrapper, tick, updates);
        });
        // The world clocks: a registry of clocks or their states; each clock it names becomes the
        // Java clock of that name. Time markers are not shown.
        protocol.registerClientbound(ClientboundBedrockPackets.SYNC_WORLD_CLOCKS, ClientboundPackets26_3.SET_TIME, wrapper -> {
            final long tick = state(wrapper.user()).tick;
            // The tracker parses the clock registry or states itself, using the current tick as
            // the reference time.
            final List<WorldClockTracker.ClockUpdate> updates = wrapper.user().get(WorldClockTracker.class).readUpdates(wrapper, (int) tick);
            // Whatever the tracker leaves unread, such as time markers, is discarded.
            wrapper.read(Types.REMAINING_BYTES);
            // A sync that names no clock produces no Java packet.
            if (updates.isEmpty()) {
                wrapper.cancel();
                return;
            }
            writeClocks(wrapper, tick, updates);
        });
    }

    /**
     * A prediction frame of the client: the next auth input reports it and binds it to its tick.
     */
    public static void prediction(final UserConnection user, final PlayerPrediction frame) {
        // Only the latest frame is kept; a second frame before the next tick replaces the first,
        // and sendAuthInput clears it once used.
        state(user).frame = frame;
    }

    /**
     * One Java client tick: a change of the day-cycle rule goes to the clocks, and a spawned
     * player's input of this tick goes to the server.
     */
    public static void tick(final UserConnection user) {
        final InputState state = state(user);
        // The counter is raised before use, so the first auth input carries tick 1.
        state.tick++;
        // updateDayCycle yields an update only when the day-cycle rule changed, which is then sent
        // to Java as its own SET_TIME.
        user.get(WorldClockTracker.class).updateDayCycle(state.tick, (int) state.tick, daylightCycle(user)).ifPresent(update -> {
            final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.SET_TIME, user);
            writeClocks(packet, state.tick, List.of(update));
            packet.send(BedrockProtocol.class);
        });
        final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
        // Auth input waits until the player has spawned and a Java position has arrived, since it
        // needs a position to report.
        if (player != null && player.isInitiallySpawned() && state.position != null) sendAuthInput(user, state, player);
    }

    /**
     * Reads the fields a movement packet carries into the state; the flags byte is always last,
     * and nothing is sent until the next tick.
     */
    private static void move(final PacketWrapper wrapper, final boolean position, final boolean rotation) {
        wrapper.cancel();
        final InputState state = state(wrapper.user());
        // Java's double coordinates are narrowed to float for Bedrock.
        if (position) state.position = new Position3f(wrapper.read(Types.DOUBLE).floatValue(), wrapper.read(Types.DOUBLE).floatValue(), wrapper.read(Types.DOUBLE).floatValue());
        if (rotation) {
            state.yaw = wrapper.read(Types.FLOAT);
            state.pitch = wrapper.read(Types.FLOAT);
        }
        // Bit 0 of the flags is on ground and bit 1 is horizontal collision.
        final int flags = wrapper.read(Types.UNSIGNED_BYTE);
        state.onGround = (flags & 1) != 0;
        state.horizontalCollision = (flags & 2) != 0;
    }

    /**
     * Position, rotation, move vector, input flags, tick and delta, then the optional item
     * interaction, item stack request, block actions, vehicle rotation and predicted vehicle, and
     * the analog, camera and raw vectors.
     */
    private static void sendAuthInput(final UserConnection user, final InputState state, final ClientPlayerEntity player) {
        final PlayerInputStorage input = user.get(PlayerInputStorage.class);
        // The prediction frame is taken and cleared, so each frame is reported in exactly one auth
        // input.
        final PlayerPrediction frame = state.frame;
        state.frame = null;
        // Bedrock reports the eye position, e.g. feet at y 64 with an eye offset of 1.62 give y
        // 65.62.
        final Position3f position = (frame != null ? frame.position() : state.position).add(0F, player.eyeOffset(), 0F);
        // Without a frame the delta is the change in eye position since the last auth input, and
        // zero on the first one.
        final Position3f delta = frame != null ? frame.motion() : state.lastPosition == null ? Position3f.ZERO : position.subtract(state.lastPosition);
        state.lastPosition = position;
        // The tracked player position is stored as this eye position, which item use transactions
        // later report.
        player.setPosition(position);

        // A mount runtime id of -1 means the player rides nothing.
        final boolean mounted = player.mountEntityRuntimeId() != -1L;
        // Raw input flags are filtered through the lock permissions, with riding taken into
        // account.
        final PlayerInput controls = new PlayerInput(input.permissions().filterInput(input.rawInput().flags(), mounted));
        // Button events collected since the last tick start the flag set and are consumed here.
        final Set<PlayerAuthInputData> data = input.takeButtonEvents();
        final PlayerAuthInputData[] directions = {PlayerAuthInputData.Up, PlayerAuthInputData.Down, PlayerAuthInputData.Left, PlayerAuthInputData.Right};
        // Bits 0 to 3 map to Up, Down, Left and Right, e.g. flags 0b0101 give Up and Left.
        for (int bit = 0; bit < directions.length; bit++) {
            if ((controls.flags() & 1 << bit) != 0) data.add(directions[bit]);
        }
        if (controls.jumping()) data.addAll(Set.of(PlayerAuthInputData.JumpDown, PlayerAuthInputData.Jumping));
        if (controls.sneaking()) data.addAll(Set.of(PlayerAuthInputData.SneakDown, PlayerAuthInputData.Sneaking));
        // Bit 0x40 of the flags is the sprint key.
        if ((controls.flags() & 0x40) != 0) data.add(PlayerAuthInputData.SprintDown);
        // Start and stop sneaking are edges: they are sent only on the tick the sneak state
        // changes.
        if (controls.sneaking() != state.sneaking) data.add(controls.sneaking() ? PlayerAuthInputData.StartSneaking : PlayerAuthInputData.StopSneaking);
        state.sneaking = controls.sneaking();
        // A frame's own collision values take precedence over the last movement packet's flags.
        if (frame != null ? frame.horizontalCollision() : state.horizontalCollision) data.add(PlayerAuthInputData.HorizontalCollision);
        if (frame != null ? frame.verticalCollision() : state.onGround) data.add(PlayerAuthInputData.VerticalCollision);
        if (frame != null && frame.groundJump()) data.add(PlayerAuthInputData.StartJumping);

        // A held dig is continued only when no other block action is queued this tick and mining
        // is still held.
        if (state.digging != null && state.blockActions.isEmpty() && input.mining()) state.blockActions.add(new BlockAction(CONTINUE_BREAK, state.digging, state.digFace));
        if (state.mineRequest != null) data.add(PlayerAuthInputData.PerformItemStackRequest);
        if (!state.blockActions.isEmpty()) data.add(PlayerAuthInputData.PerformBlockActions);
        final VehiclePredictionStorage vehicles = user.get(VehiclePredictionStorage.class);
        final Entity vehicle = mounted ? user.get(EntityTracker.class).getEntityByRid(player.mountEntityRuntimeId()) : null;
        // A vehicle frame is taken only while riding a tracked entity; when not riding, pending
        // vehicle predictions are thrown away.
        final VehiclePrediction vehicleFrame = vehicle != null ? vehicles.take(vehicle, frame) : null;
        if (vehicle == null) vehicles.discardPending();
        if (vehicleFrame != null) data.add(PlayerAuthInputData.IsInClientPredictedVehicle);

        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_AUTH_INPUT, user);
        // The field order is fixed by the auth input layout: pitch, yaw, position, move vector,
        // head yaw, flags.
        packet.write(BedrockTypes.FLOAT_LE, state.pitch);
        packet.write(BedrockTypes.FLOAT_LE, state.yaw);
        packet.write(BedrockTypes.POSITION_3F, position);
        packet.write(BedrockTypes.POSITION_2F, controls.movement());
        packet.write(BedrockTypes.FLOAT_LE, state.yaw); // Head yaw
        packet.write(BedrockTypes.AUTH_INPUT_DATA, data);
        packet.write(BedrockTypes.UNSIGNED_VAR_INT, InputMode.Mouse.getValue());
        packet.write(BedrockTypes.UNSIGNED_VAR_INT, NORMAL_PLAY);
        packet.write(BedrockTypes.VAR_INT, CROSSHAIR);
        packet.write(BedrockTypes.POSITION_2F, new Position2f(state.pitch, state.yaw)); // Interact rotation
        // The tick written here is the same one recorded with the frame id after sending.
        packet.write(BedrockTypes.UNSIGNED_VAR_LONG, state.tick);
        packet.write(BedrockTypes.POSITION_3F, delta);
        // Item interactions are sent as separate inventory transactions, never inside the auth
        // input.
        packet.write(Types.BOOLEAN, false); // No item interaction
        packet.write(Types.BOOLEAN, state.mineRequest != null);
        if (state.mineRequest != null) {
            // The request is serialized into a temporary buffer, copied as raw bytes and released
            // in the finally block even if writing fails.
            final ByteBuf request = Unpooled.buffer();
            try {
                PacketFactory.writeInventoryRequest(user, request, state.mineRequest);
                packet.write(Types.REMAINING_BYTES, ByteBufUtil.getBytes(request));
            } finally {
                request.release();
            }
            // Cleared after writing so the mine request goes out once.
            state.mineRequest = null;
        }
        packet.write(Types.BOOLEAN, !state.blockActions.isEmpty());
        if (!state.blockActions.isEmpty()) {
            // Each action is written as type, x, y, z and face, then the queue is emptied for the
            // next tick.
            packet.write(BedrockTypes.UNSIGNED_VAR_INT, state.blockActions.size());
            for (final BlockAction action : state.blockActions) {
                packet.write(BedrockTypes.VAR_INT, action.type());
                packet.write(BedrockTypes.VAR_INT, action.position().x());
                packet.write(BedrockTypes.VAR_INT, action.position().y());
                packet.write(BedrockTypes.VAR_INT, action.position().z());
                packet.write(BedrockTypes.VAR_INT, action.face());
            }
            state.blockActions.clear();
        }
        // Vehicle rotation and vehicle id are only written with a vehicle frame; otherwise both
        // optionals are absent.
        packet.write(BedrockTypes.OPTIONAL_POSITION_2F, vehicleFrame != null ? state.vehicleRotation : null);
        packet.write(BedrockTypes.optional(BedrockTypes.VAR_LONG), vehicleFrame != null ? vehicle.uniqueId() : null);
        packet.write(BedrockTypes.POSITION_2F, controls.movement()); // Analog move vector
        // The camera vector is the look direction from yaw and pitch, e.g. yaw 0 and pitch 0 give
        // (0, 0, 1), yaw 90 gives (-1, 0, 0), pitch 90 gives y -1.
        final double yaw = Math.toRadians(state.yaw);
        final double pitch = Math.toRadians(state.pitch);
        packet.write(BedrockTypes.POSITION_3F, new Position3f((float) (-Math.sin(yaw) * Math.cos(pitch)), (float) -Math.sin(pitch), (float) (Math.cos(yaw) * Math.cos(pitch))));
        // The raw vector is the unfiltered movement, unlike the filtered move vector written twice
        // above.
        packet.write(BedrockTypes.POSITION_2F, input.rawInput().movement());
        packet.sendToServer(BedrockProtocol.class);
        // The frame id is recorded under this tick so later server corrections can be matched to
        // the frame.
        if (frame != null) user.get(PlayerPredictionStorage.class).record(state.tick, frame.frameId());
    }

    /**
     * With server-authoritative block breaking the dig goes into the next auth input, a finished
     * one with the worn tool's request; otherwise it is a player action, and a broken block an
     * item use transaction.
     */
    private static void dig(final UserConnection user, final int action, final BlockPosition position, final int face) {
        // Turns one Java dig action into Bedrock packets, either sent now or queued in the state
        // for the next auth input.
        final InputState state = state(user);
        final boolean creative = user.get(EntityTracker.class).getClientPlayer().javaGameMode() == GameMode.CREATIVE;
        // A block counts as destroyed on a stop, or on a start in creative, which breaks at once.
        final boolean destroyed = action == 2 || action == 0 && creative;
        if (!user.get(GameSessionStorage.class).isBlockBreakingServerAuthoritative()) {
            // Java dig ids 0 to 2 equal Bedrock start, abort and stop break, so the action passes
            // through unchanged.
            sendPlayerAction(user, action, position, position, face);
            if (destroyed) sendUseItem(user, DESTROY_BLOCK, ItemUseTriggerType.Player_Input, position, face, Position3f.ZERO, true, List.of());
            return;
        }
        // A start on the block already being dug, or with no dig in progress, is START_BREAK.
        if (action == 0) state.blockActions.add(new BlockAction(state.digging != null && !state.digging.equals(position) ? CONTINUE_DESTROY_BLOCK : START_BREAK, position, face));
        if (action == 1) state.blockActions.add(new BlockAction(ABORT_BREAK, position, face));
        if (destroyed) state.blockActions.add(new BlockAction(PREDICT_DESTROY_BLOCK, position, face));
        // Only a survival start keeps a dig in progress; abort, stop and creative starts clear it,
        // which also stops CONTINUE_BREAK.
        state.digging = action == 0 && !creative ? position : null;
        state.digFace = face;
        // Only a finished dig reports tool wear.
        if (action != 2) return;
        final InventoryRequestTracker requests = user.get(InventoryRequestTracker.class);
        final ItemRewriter items = user.get(ItemRewriter.class);
        final BedrockItem held = heldItem(user);
        // Only a tool that wears is reported, one at a time.
        if (items == null || held.isEmpty() || held.netId() == null || requests.hasPendingMineBlockRequest() || !damageable(items.getItemRegistry().stackingProperties(held))) return;
        final int requestId = requests.nextRequestId();
        // The request is registered with the tracker before it is sent, so its response can be
        // matched to the slot and stack.
        requests.addMineBlockRequest(requestId, state.hotbarSlot, held.netId());
        // Damage is read from the item tag, 0 when absent; the request reports one more, e.g. 5
        // becomes 6.
        final int damage = held.tag() != null ? held.tag().getInt("Damage", 0) : 0;
        state.mineRequest = new ItemStackRequestInfo(requestId, List.of(new ItemStackRequestAction.MineBlockAction(state.hotbarSlot, damage + 1, held.netId())), List.of(), TextProcessingEventOrigin.unknown);
    }

    /**
     * A component item is damageable by its own flag, a legacy item when its maximum damage is
     * above 0; any other stacking type is not.
     */
    private static boolean damageable(final ItemStackingProperties stacking) {
        return stacking instanceof final ComponentItemStackingProperties component ? component.damageable()
                : stacking instanceof final LegacyItemStackingProperties legacy && legacy.maximumDamage() > 0;
    }

    /**
     * The held item is the tracked inventory slot at hotbarSlot, which may be the empty item.
     */
    private static BedrockItem heldItem(final UserConnection user) {
        return user.get(InventoryTracker.class).getInventoryContainer().getItem(state(user).hotbarSlot);
    }

    /**
     * The player, action, block, result block and face.
     */
    /**
     * A released block use ends the use on the block it was held on; nothing when none was held.
     */
    public static void stopItemUseOn(final UserConnection user, final BlockPosition released) {
        // The stop uses the face of the last block use; without a player nothing is sent.
        if (released != null && user.get(EntityTracker.class).getClientPlayer() != null) sendPlayerAction(user, STOP_ITEM_USE_ON, released, released, state(user).useFace);
    }

    /**
     * Callers must have checked that the client player exists, since its runtime id is written
     * first.
     */
    private static void sendPlayerAction(final UserConnection user, final int action, final BlockPosition position, final BlockPosition result, final int face) {
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.PLAYER_ACTION, user);
        packet.write(BedrockTypes.UNSIGNED_VAR_LONG, user.get(EntityTracker.class).getClientPlayer().runtimeId());
        packet.write(BedrockTypes.VAR_INT, action);
        packet.write(BedrockTypes.BLOCK_POSITION, position);
        packet.write(BedrockTypes.BLOCK_POSITION, result);
        packet.write(BedrockTypes.VAR_INT, face);
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * An item use transaction with the held item from where the player stands; the items need the
     * server's item registry.
     */
    private static void sendUseItem(final UserConnection user, final int action, final ItemUseTriggerType trigger, final BlockPosition position, final int face,
                                    final Position3f click, final boolean success, final List<InventoryActionData> actions) {
        // Without the server's item registry no transaction is sent and the caller is not told.
        if (user.get(ItemRewriter.class) == null) return;
        // A player with no position yet is reported at zero.
        final Position3f player = user.get(EntityTracker.class).getClientPlayer().position();
        final BlockStateRewriter blocks = user.get(BlockStateRewriter.class);
        // The block state is looked up at the used position, (0, 0, 0) for air use, and mapped to
        // a network id when a block rewriter exists.
        final int block = user.get(ChunkTracker.class).getBlockState(position);
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, user);
        packet.write(user.get(InventoryTransactionRewriter.class).getInventoryTransactionType(), new BedrockInventoryTransaction(0, List.of(), actions,
                ComplexInventoryTransaction_Type.ItemUseTransaction, new InventoryTransactionData.UseItemTransactionData(action, trigger, position, face, state(user).hotbarSlot,
                heldItem(user), player != null ? player : Position3f.ZERO, click, blocks != null ? blocks.networkId(block) : block, success)));
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * An attack on a native actor of its current lifetime becomes the Bedrock attack.
     */
    static void attack(final UserConnection user, final NativeActorAttack attack) {
        // The target is found by the attack's owner UUID, and the attack is dropped if the actor's
        // snapshot is absent or of another lifetime.
        final Entity target = user.get(EntityTracker.class).getEntityByJavaUuid(attack.owner());
        if (target == null || target.nativeActorSnapshot() == null || !target.nativeActorSnapshot().lifetime().equals(attack.lifetime())) return;
        useOnEntity(user, target, ATTACK, attack.position());
    }

    /**
     * An item use on the actor (an attack or an interaction) with the held item, where the client
     * hit it.
     */
    private static void useOnEntity(final UserConnection user, final Entity target, final int action, final Position3f click) {
        final ClientPlayerEntity player = user.get(EntityTracker.class).getClientPlayer();
        // Without a player or item rewriter the use is dropped silently.
        if (player == null || user.get(ItemRewriter.class) == null) return;
        final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INVENTORY_TRANSACTION, user);
        packet.write(user.get(InventoryTransactionRewriter.class).getInventoryTransactionType(), new BedrockInventoryTransaction(0, List.of(), List.of(),
                ComplexInventoryTransaction_Type.ItemUseOnEntityTransaction, new InventoryTransactionData.UseItemOnEntityTransactionData(target.runtimeId(), action,
                state(user).hotbarSlot, heldItem(user), player.position() != null ? player.position() : Position3f.ZERO, click)));
        packet.sendToServer(BedrockProtocol.class);
    }

    /**
     * The block next to the given face (down, up, north, south, west, east).
     */
    private static BlockPosition offset(final BlockPosition position, final int face) {
        // Faces follow Java's order; any value outside 0 to 5 leaves the block unchanged.
        return switch (face) {
            case 0 -> new BlockPosition(position.x(), position.y() - 1, position.z());
            case 1 -> new BlockPosition(position.x(), position.y() + 1, position.z());
            case 2 -> new BlockPosition(position.x(), position.y(), position.z() - 1);
            case 3 -> new BlockPosition(position.x(), position.y(), position.z() + 1);
            case 4 -> new BlockPosition(position.x() - 1, position.y(), position.z());
            case 5 -> new BlockPosition(position.x() + 1, position.y(), position.z());
            default -> position;
        };
    }

    private static boolean daylightCycle(final UserConnection user) {
        // Only an explicit false stops the cycle; a missing or other value counts as running.
        return !Boolean.FALSE.equals(user.get(GameRulesStorage.class).getGameRule("doDaylightCycle"));
    }

    /**
     * Java's time: the game time, then each clock the Java registry knows, by its registry id, with
     * its total ticks, partial tick and rate (0 while paused).
     */
    private static void writeClocks(final PacketWrapper packet, final long gameTime, final List<WorldClockTracker.ClockUpdate> updates) {
        // The Java world clock registry maps clock names to registry ids.
        final CompoundTag registry = BedrockProtocol.MAPPINGS.getJavaRegistries().getCompoundTag(RegistryKeys.WORLD_CLOCK);
        // Clocks Java does not know are dropped; with no registry, no clocks are written at all.
        final List<WorldClockTracker.ClockUpdate> known = registry == null ? List.of()
                : updates.stream().filter(update -> registry.get(Key.namespaced(update.name())) instanceof CompoundTag).toList();
        packet.write(Types.LONG, gameTime);
        packet.write(Types.VAR_INT, known.size());
        for (final WorldClockTracker.ClockUpdate update : known) {
            // Each clock is identified by its index in the registry.
            packet.write(Types.VAR_INT, RegistryUtil.getRegistryIndex(registry, (CompoundTag) registry.get(Key.namespaced(update.name()))));
            packet.write(Types.VAR_LONG, update.time());
            // The partial tick is always 0; the rate is 1, or 0 while the clock is paused.
            packet.write(Types.FLOAT, 0F);
            packet.write(Types.FLOAT, update.paused() ? 0F : 1F);
        }
    }

    private static InputState state(final UserConnection user) {
        // The state is created on first use and stored on the connection, so every handler shares
        // one instance.
        InputState state = user.get(InputState.class);
        if (state == null) user.put(state = new InputState());
        return state;
    }

    /**
     * One queued Bedrock block action with its type, block and face, written in order by
     * sendAuthInput.
     */
    private record BlockAction(int type, BlockPosition position, int face) {
    }

    /**
     * What the Java client last reported of the player, and what waits for the next auth input.
     */
    private static final class InputState implements StorableObject {

        /**
         * Java client ticks counted for this connection; it is also the game time sent to Java.
         */
        private long tick;
        /**
         * Null until the first movement packet with a position, which keeps auth input from being
         * sent.
         */
        private Position3f position;
        /**
         * The eye position of the last auth input, used for the next delta.
         */
        private Position3f lastPosition;
        private float yaw;
        private float pitch;
        private boolean onGround;
        private boolean horizontalCollision;
        private boolean sneaking;
        /**
         * Stored as (pitch, yaw), starting at zero until a vehicle move arrives.
         */
        private Position2f vehicleRotation = new Position2f(0F, 0F);
        /**
         * Starts at slot 0 and only changes on a carried item packet for slots 0 to 8.
         */
        private int hotbarSlot;
        private PlayerPrediction frame;
        /**
         * The block of a survival dig in progress, or null.
         */
        private BlockPosition digging;
        private int digFace;
        /**
         * Filled by dig() and emptied by the next auth input.
         */
        private final List<BlockAction> blockActions = new ArrayList<>();
        /**
         * At most one mine block request, written into the next auth input and then cleared.
         */
        private ItemStackRequestInfo mineRequest;
        /**
         * The last block use, read and cleared by the next swing.
         */
        private BlockUseStorage.Use lastUse;
        /**
         * The face of the last block use, used when the use is released.
         */
        private int useFace;

    }

    /**
     * Only static members; no instances are made.
     */
    private InputPackets() {
    }

}
