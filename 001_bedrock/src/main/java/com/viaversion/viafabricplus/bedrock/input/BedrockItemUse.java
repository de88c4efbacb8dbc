/*
 * Tracks the use key on Bedrock connections and reports it to the server through custom payloads.
 * refresh runs at the start of every client tick and decides the held state, sending a
 * BlockUsePayload only when that state changes. Block clicks follow beginPrediction, placed,
 * predicted and sendPrediction in that order to build one block-use prediction. Item use follows
 * beginItemPrediction, sendItemPrediction and airResult, with beginAirUse deciding whether an air
 * use may go ahead. Timing and repeat decisions are handed to ItemUseState, trapdoor orientation
 * to TrapdoorPlacement, and the placement path during held repeats to BlockPlacementPath. All
 * state is static and is reset on connection init and disconnect.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;
import com.viaversion.viafabricplus.bedrock.inventory.TrapdoorPlacement;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.PlayerBlockUse;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockItemUse {

    private static final TrapdoorPlacement PLACEMENT = new TrapdoorPlacement();
    private static final BlockPlacementPath PATH = new BlockPlacementPath();
    /**
     * The last held value sent to the server, or cleared locally by resetBlockUse; it gates
     * placement tracking in most methods.
     */
    private static boolean held;
    /**
     * Set by placed between beginPrediction and predicted, and used there to tell PLACED from
     * INTERACTED.
     */
    private static boolean placedBlock;
    /**
     * Cleared by begin, ORed with each prediction, and read by attempted, so one success in the
     * attempt marks it successful.
     */
    private static boolean successfulAttempt;
    private static boolean airAllowed;
    /**
     * Null means no main-hand air use is waiting for airResult; otherwise it holds the item's
     * retainsAirUse value.
     */
    private static Boolean pendingAirPredicate;
    private static boolean pendingAirItem;
    private static boolean pendingFoodUse;
    private static String pendingReleaseDefinition;
    /**
     * A copy of the main-hand stack taken before use; sendItemPrediction compares it with the
     * stack after use.
     */
    private static ItemStack predictedItem = ItemStack.EMPTY;
    private static final ItemUseState INPUT = new ItemUseState();
    /**
     * Click position inside the targeted block; null means there is no prediction to send.
     */
    private static Position3f cursor;
    private static BlockUsePrediction.Result predictedResult = BlockUsePrediction.Result.FAILED;

    private BedrockItemUse() {
    }

    public static void register() {
        PayloadTypeRegistry.serverboundPlay().register(BlockUsePayload.TYPE, BlockUsePayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(ItemUsePredictionPayload.TYPE, ItemUsePredictionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BlockUsePredictionPayload.TYPE, BlockUsePredictionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(BlockUsePredictionPayload.AIR_TYPE, BlockUsePredictionPayload.AIR_CODEC);
        PayloadTypeRegistry.serverboundPlay().register(PlayerMiningInputPayload.TYPE, PlayerMiningInputPayload.CODEC);
        // Reset on both connection init and disconnect, so no held state or pending prediction
        // carries over between servers.
        ClientTickEvents.START_CLIENT_TICK.register((ClientTickEvents.StartTick) client -> refresh());
        ClientPlayConnectionEvents.INIT.register((ClientPlayConnectionEvents.Init) (listener, client) -> reset());
        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (listener, client) -> reset());
    }

    /**
     * On a fresh press, a held state is first released and then set again, so the server sees a
     * new press instead of a continued hold.
     */
    public static void begin(final boolean freshPress) {
        if (freshPress) {
            update(false);
        }
        update(true);
        successfulAttempt = false;
    }

    /**
     * Returns whether the air use may go ahead. On non-Bedrock connections it always returns true,
     * leaving vanilla behaviour untouched.
     */
    public static boolean beginAirUse(final InteractionHand hand, final ItemStack item) {
        if (!bedrockConnection()) {
            return true;
        }
        final Consumable consumable = item.get(DataComponents.CONSUMABLE);
        final boolean canConsume = consumable != null && consumable.canConsume(Minecraft.getInstance().player, item);
        pendingAirPredicate = null;
        final Boolean predicate = BedrockItemMetadata.get((CustomData) item.get(DataComponents.CUSTOM_DATA)).retainsAirUse();
        // Items without retainsAirUse metadata take the legacy rule, which also uses food,
        // consumability and a held block item. Nothing is recorded for airResult in that case.
        if (predicate == null) {
            return INPUT.admitLegacyAirUse(System.nanoTime(), hand, item.has(DataComponents.FOOD),
                    held && item.getItem() instanceof BlockItem, canConsume);
        }
        final boolean admitted = INPUT.admitAirUse(System.nanoTime(), hand);
        // Only main-hand uses are recorded, since airResult only reports the main hand.
        if (admitted && hand == InteractionHand.MAIN_HAND) {
            pendingAirPredicate = predicate;
            pendingAirItem = !item.isEmpty();
            pendingFoodUse = item.has(DataComponents.FOOD) && canConsume;
        }
        return admitted;
    }

    public static void beginItemPrediction(final InteractionHand hand, final ItemStack item) {
        final var metadata = BedrockItemMetadata.get((CustomData) item.get(DataComponents.CUSTOM_DATA));
        // Remembered only for main-hand items whose metadata asks for a release on stop; airResult
        // later arms it for the selected slot.
        pendingReleaseDefinition = hand == InteractionHand.MAIN_HAND && bedrockConnection() && metadata.releaseOnStop()
                ? metadata.identifier() : null;
        predictedItem = hand == InteractionHand.MAIN_HAND && bedrockConnection()
                && ClientPlayNetworking.canSend(ItemUsePredictionPayload.TYPE) ? item.copy() : ItemStack.EMPTY;
    }

    /**
     * Counts as consumed only if the stack shrank and is either empty or the same item. For
     * example, 16 predicted and 15 matching after use gives true, while 16 and 16 gives false. The
     * copy is always cleared, so every prediction is sent at most once.
     */
    public static void sendItemPrediction(final int sequence, final InteractionHand hand) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (!predictedItem.isEmpty() && hand == InteractionHand.MAIN_HAND && player != null && bedrockConnection()
                && ClientPlayNetworking.canSend(ItemUsePredictionPayload.TYPE)) {
            final ItemStack after = player.getItemInHand(hand);
            final boolean consumed = after.getCount() < predictedItem.getCount()
                    && (after.isEmpty() || BedrockUsedItem.matches(after, predictedItem));
            ClientPlayNetworking.send(new ItemUsePredictionPayload(new ItemUsePrediction(sequence, consumed)));
        }
        predictedItem = ItemStack.EMPTY;
    }

    public static void airResult(final InteractionHand hand) {
        final LocalPlayer player = Minecraft.getInstance().player;
        if (hand == InteractionHand.MAIN_HAND && pendingReleaseDefinition != null && player != null && bedrockConnection()) {
            INPUT.armRelease(player.getInventory().getSelectedSlot(), pendingReleaseDefinition);
        }
        pendingReleaseDefinition = null;
        if (hand == InteractionHand.MAIN_HAND && pendingAirPredicate != null && bedrockConnection()) {
            // Counts as in use if the player is using the item or the stack was consumable food,
            // so instant food still reports a use.
            INPUT.airResult(Minecraft.getInstance().player.isUsingItem() || pendingFoodUse, pendingAirItem, pendingAirPredicate);
        }
        pendingAirPredicate = null;
        predictedItem = ItemStack.EMPTY;
    }

    public static HitResult.Type hitType(final HitResult.Type target, final InteractionHand hand) {
        return INPUT.hitType(System.nanoTime(), target, hand);
    }

    private static boolean bedrockConnection() {
        // Both a live connection and a Bedrock connection are needed; this fails when no
        // connection exists.
        return Minecraft.getInstance().getConnection() != null && BedrockInputPermissions.isBedrockConnection();
    }

    public static void release() {
        update(false);
    }

    public static void releaseKey() {
        release();
        stopItemUse(Minecraft.getInstance());
    }

    private static void stopItemUse(final Minecraft client) {
        if (!bedrockConnection() || client.player == null || client.gameMode == null) {
            return;
        }
        final String definition = BedrockItemMetadata.get(
                (CustomData) client.player.getMainHandItem().get(DataComponents.CUSTOM_DATA)
        ).identifier();
        // The release is taken before the condition is checked, so an armed release for this slot
        // and item is used up even when the player was already using the item.
        final boolean nativeRelease = INPUT.takeRelease(client.player.getInventory().getSelectedSlot(), definition);
        if (client.player.isUsingItem() || nativeRelease) {
            client.gameMode.releaseUsingItem(client.player);
        }
    }

    private static boolean canPredict() {
        return ClientPlayNetworking.canSend(BlockUsePredictionPayload.TYPE)
                || ClientPlayNetworking.canSend(BlockUsePredictionPayload.AIR_TYPE);
    }

    /**
     * On a non-Bedrock connection this clears everything. A release always reaches ItemUseState,
     * even when the server cannot take the payloads.
     */
    private static void update(final boolean value) {
        if (!bedrockConnection()) {
            reset();
            return;
        }
        if (!value) {
            INPUT.release();
        }
        // If the server cannot receive the hold payload or any prediction payload, block tracking
        // is dropped locally and nothing is sent.
        if (!ClientPlayNetworking.canSend(BlockUsePayload.TYPE) || !canPredict()) {
            resetBlockUse();
            return;
        }
        // Sent only on change, so holding the key for many ticks sends one true payload.
        if (held != value) {
            held = value;
            ClientPlayNetworking.send(new BlockUsePayload(new PlayerBlockUse(value)));
        }
        if (!value) {
            PLACEMENT.clear();
            PATH.clear();
        }
    }

    private static boolean holdingTrapdoor() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.getMainHandItem().getItem() instanceof BlockItem block
                && block.getBlock() instanceof TrapDoorBlock;
    }

    /**
     * A failed main-hand block interaction becomes PASS while a block item is held and
     * ItemUseState has no active block use, letting the attempt carry on.
     */
    public static InteractionResult blockResult(final InteractionResult result, final InteractionHand hand) {
        final LocalPlayer player = Minecraft.getInstance().player;
        return held && hand == InteractionHand.MAIN_HAND && !INPUT.blockActive() && player != null && player.getMainHandItem().getItem() instanceof BlockItem
                && result instanceof InteractionResult.Fail ? InteractionResult.PASS : result;
    }

    public static void attempted() {
        // This assumes the local player exists; attempted is only meaningful during an
        // interaction.
        if (held && Minecraft.getInstance().player.getMainHandItem().isEmpty()) {
            INPUT.retainBlockUse();
        }
        // An attempt is recorded only if it succeeded at least once or block use is already
        // active; failed first attempts are not counted.
        if (held && (successfulAttempt || INPUT.blockActive())) {
            INPUT.attemptedBlock(System.nanoTime(), successfulAttempt);
        }
    }

    public static boolean repeatsFromFrames() {
        return INPUT.repeatsFromFrames();
    }

    public static boolean frameReady() {
        // The path's active flag lets ItemUseState take an ongoing placement path into account
        // when judging frame readiness.
        return repeatsFromFrames() && INPUT.frameReady(System.nanoTime(), PATH.active());
    }

    public static void refresh() {
        final Minecraft client = Minecraft.getInstance();
        final boolean down = client.options.keyUse.isDown();
        if (!down) {
            stopItemUse(client);
        }
        // Counts as held only with no screen or overlay open, a player present who is not a
        // spectator, and the key down. Opening a menu therefore releases the hold.
        update(client.player != null && client.gui.screen() == null && client.gui.overlay() == null
                && !client.player.isSpectator() && down);
    }

    public static boolean suppressInteraction() {
        final LocalPlayer player = Minecraft.getInstance().player;
        return held && INPUT.blockActive() && player != null
                && player.getMainHandItem().getItem() instanceof BlockItem;
    }

    public static boolean allows(final BlockPos target, final BlockState state) {
        // Restricts only held trapdoor placement; every other case is allowed.
        return !held || !holdingTrapdoor() || PLACEMENT.allows(target, state);
    }

    public static BlockHitResult blockHit(final BlockHitResult hit, final boolean frameRepeat) {
        final LocalPlayer player = Minecraft.getInstance().player;
        // During frame repeats of an active held placement, the target is replaced by the path's
        // choice from the eye position at partial tick 1.0.
        return held && frameRepeat && INPUT.blockActive() && player != null && player.getMainHandItem().getItem() instanceof BlockItem
                ? PATH.select(player.getEyePosition(1.0F), hit) : hit;
    }

    public static void buildAttempt(final BlockPos position, final boolean success, final boolean atUpperBuildLimit) {
        if (held) {
            PATH.attempted(position, success, atUpperBuildLimit);
        }
    }

    public static void placed(final BlockState state, final BlockPos support, final Vec3 hit) {
        // Set even when not held, so a single click that places a block still predicts PLACED.
        placedBlock = true;
        if (held) {
            PLACEMENT.remember(state, support, hit);
        }
    }

    public static void beginPrediction(final BlockHitResult hit) {
        clearPrediction();
        // The cursor is the hit point relative to the block's lower corner. For example, a hit at
        // (10.5, 64.25, -3.75) on block (10, 64, -4) gives (0.5, 0.25, 0.25). A held trapdoor uses
        // the placement's own click position instead.
        final Vec3 relative = held && holdingTrapdoor()
                ? PLACEMENT.clickPosition(hit.getBlockPos(), hit.getLocation())
                : hit.getLocation().subtract(Vec3.atLowerCornerOf(hit.getBlockPos()));
        cursor = new Position3f((float) relative.x, (float) relative.y, (float) relative.z);
    }

    private static void clearPrediction() {
        cursor = null;
        placedBlock = false;
        predictedResult = BlockUsePrediction.Result.FAILED;
        airAllowed = false;
    }

    public static void predicted(final boolean success) {
        successfulAttempt |= success;
        // Failure always gives FAILED; success gives PLACED if placed was called since
        // beginPrediction, otherwise INTERACTED.
        predictedResult = !success ? BlockUsePrediction.Result.FAILED
                : placedBlock ? BlockUsePrediction.Result.PLACED : BlockUsePrediction.Result.INTERACTED;
        // Air use is allowed only after a held placement, and ItemUseState decides it based on
        // whether the main hand still holds something.
        if (held && predictedResult == BlockUsePrediction.Result.PLACED) {
            airAllowed = INPUT.placedBlock(System.nanoTime(),
                    !Minecraft.getInstance().player.getMainHandItem().isEmpty());
        }
    }

    public static void sendPrediction(final int sequence) {
        if (cursor != null && BedrockInputPermissions.isBedrockConnection()
                && Minecraft.getInstance().getConnection() != null && canPredict()) {
            // The second argument records whether the server also takes the air payload type,
            // which decides which form is sent.
            ClientPlayNetworking.send(new BlockUsePredictionPayload(new BlockUsePrediction(
                            sequence, predictedResult, cursor, airAllowed),
                    ClientPlayNetworking.canSend(BlockUsePredictionPayload.AIR_TYPE)
            ));
        }
        // Cleared whether or not anything was sent, so a prediction never leaks into the next
        // interaction.
        clearPrediction();
    }

    public static BlockState placement(final BlockState state) {
        return held ? PLACEMENT.apply(state) : state;
    }

    /**
     * Sets held to false without sending a release payload; it is used when the server cannot
     * receive block-use payloads or on reset.
     */
    private static void resetBlockUse() {
        held = false;
        INPUT.cancelPlacement();
        clearPrediction();
        PLACEMENT.clear();
        PATH.clear();
    }

    private static void reset() {
        resetBlockUse();
        INPUT.clear();
        pendingAirPredicate = null;
        pendingAirItem = false;
        pendingFoodUse = false;
        pendingReleaseDefinition = null;
        predictedItem = ItemStack.EMPTY;
    }
}
