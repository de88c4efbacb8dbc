/*
 * Handles Java serverbound packets that look the same in configuration and play. Client
 * information is rewritten in place into a Bedrock chunk radius request. Custom payloads are
 * always cancelled and dispatched by channel name to per-connection storages and translator
 * methods. Each translator payload is decoded whole through decode, and any answer goes back with
 * reply, which sends only on channels the client has registered. So registration comes first:
 * until ChannelStorage holds a result channel, replies on it are dropped, and every register or
 * unregister refreshes the capabilities that follow the channel set.
 */
package net.draberia.viabedrock.protocol.packet;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.protocol.remapper.PacketHandler;
import com.viaversion.viaversion.api.type.Type;
import com.viaversion.viaversion.api.type.Types;
import com.viaversion.viaversion.api.type.types.StringType;
import com.viaversion.viaversion.protocols.v26_2to26_3.packet.ClientboundPackets26_3;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.draberia.viabedrock.api.model.BlockUsePrediction;
import net.draberia.viabedrock.api.model.EmoteAction;
import net.draberia.viabedrock.api.model.ItemUsePrediction;
import net.draberia.viabedrock.api.model.NativeActorAttack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.model.NativeContainerAction;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.model.NativeContainerStatus;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;
import net.draberia.viabedrock.api.model.NativeCookingQuery;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;
import net.draberia.viabedrock.api.model.NativeFurnaceOptions;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;
import net.draberia.viabedrock.api.model.NativeSkinChange;
import net.draberia.viabedrock.api.model.PlayerBlockUse;
import net.draberia.viabedrock.api.model.PlayerInput;
import net.draberia.viabedrock.api.model.PlayerMiningInput;
import net.draberia.viabedrock.api.model.PlayerPrediction;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.api.model.VehiclePrediction;
import net.draberia.viabedrock.api.model.container.NativeBundleActionSession;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.model.FurnaceOptions;
import net.draberia.viabedrock.protocol.provider.EmoteProvider;
import net.draberia.viabedrock.protocol.storage.BlockUseStorage;
import net.draberia.viabedrock.protocol.storage.ChannelStorage;
import net.draberia.viabedrock.protocol.storage.InventoryOptionsStorage;
import net.draberia.viabedrock.protocol.storage.NativeContainerUiState;
import net.draberia.viabedrock.protocol.storage.NativeCookingUiState;
import net.draberia.viabedrock.protocol.storage.NativePlayerRecipeState;
import net.draberia.viabedrock.protocol.storage.PlayerInputStorage;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;
import net.draberia.viabedrock.protocol.storage.SkinChangeStorage;
import net.draberia.viabedrock.protocol.storage.VehiclePredictionStorage;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/**
 * Java packets handled the same way in configuration and play.
 */
public final class MultiStatePackets {

    /**
     * A string type limited to 16 characters; the locale is read only to get past it.
     */
    private static final Type<String> LOCALE = new StringType(16);

    /**
     * Client information becomes a chunk radius request of the client's view distance.
     */
    public static final PacketHandler CLIENT_SETTINGS_HANDLER = wrapper -> {
        // Fields are read in the packet's order, and only the view distance is kept for the
        // rewrite.
        wrapper.read(LOCALE);
        // A signed byte, passed on unchanged: a view distance of 12 becomes radius 12 and maximum
        // radius 12.
        final int viewDistance = wrapper.read(Types.BYTE);
        wrapper.read(Types.REMAINING_BYTES); // Chat, skin, hand, filtering, listing and particle settings
        wrapper.write(BedrockTypes.VAR_INT, viewDistance); // Radius
        wrapper.write(Types.BYTE, (byte) viewDistance); // Maximum radius
    };

    /**
     * Custom payloads never reach the Bedrock server: channel (un)registrations are recorded, and
     * each translator channel goes to the storage that handles it.
     */
    public static final PacketHandler CUSTOM_PAYLOAD_HANDLER = wrapper -> {
        // Cancelled before the switch, so every channel, whether known or not, stays off the
        // Bedrock side.
        wrapper.cancel();
        final UserConnection user = wrapper.user();
        final String channel = wrapper.read(Types.STRING);
        // The whole rest of the packet is the payload, and each translator codec must use all of
        // it.
        final byte[] payload = wrapper.read(Types.REMAINING_BYTES);
        switch (channel) {
            case "minecraft:register", "minecraft:unregister" -> {
                // The flag is true for a register and false for an unregister; the payload goes to
                // ChannelStorage unparsed.
                user.get(ChannelStorage.class).update(channel.equals("minecraft:register"), payload);
                // The capabilities follow the client's channel set.
                EmoteProvider.refreshActionCapability(user);
                SkinChangeStorage.refreshCapability(user);
                user.get(PlayerInventoryScreenTracker.class).refreshCapability();
                EntityPackets.refreshAttackCapability(user);
            }
            // Every translator channel decodes with its own codec, so a malformed payload throws
            // out of decode before any state is touched.
            case NativeActorAttack.CHANNEL -> InputPackets.attack(user, decode(NativeActorAttack.TYPE, payload));
            case EmoteAction.CHANNEL -> EmoteProvider.handleAction(user, decode(EmoteAction.TYPE, payload));
            case NativeSkinChange.CHANNEL -> {
                final SkinChangeStorage skinChange = user.get(SkinChangeStorage.class);
                // A skin change is dropped when the connection has no SkinChangeStorage.
                if (skinChange != null) skinChange.accept(decode(NativeSkinChange.TYPE, payload));
            }
            case PlayerInventoryScreenRequest.CHANNEL -> user.get(PlayerInventoryScreenTracker.class).request(decode(PlayerInventoryScreenRequest.TYPE, payload));
            // The deferred channel uses the same request codec and passes true as the extra
            // argument.
            case PlayerInventoryScreenRequest.DEFERRED_CHANNEL -> user.get(PlayerInventoryScreenTracker.class).request(decode(PlayerInventoryScreenRequest.TYPE, payload), true);
            // Both inventory action channels share one codec and one handler.
            case NativePlayerInventoryAction.CHANNEL, NativePlayerInventoryAction.AUTO_DESTROY_CHANNEL ->
                    user.get(NativePlayerRecipeState.class).handleAction(decode(NativePlayerInventoryAction.TYPE, payload));
            case NativeBundleAction.CHANNEL, NativeBundleAction.SELECTION_CHANNEL -> {
                // The two bundle channels share the action record but decode with different
                // codecs.
                final NativeBundleAction action = decode(channel.equals(NativeBundleAction.CHANNEL) ? NativeBundleAction.TYPE : NativeBundleAction.SELECTION_TYPE, payload);
                final NativeBundleActionSession.Outcome outcome = user.get(NativePlayerRecipeState.class).handleBundleAction(action);
                // A null outcome gives the sound lookup a null, while the inventory result counts
                // it as refused, because Boolean.TRUE.equals(null) is false.
                final Boolean accepted = outcome == null ? null : outcome.successful();
                // The reply echoes the action's opening, generation, request and revision next to
                // the verdict.
                reply(user, NativeBundleResult.CHANNEL, NativeBundleResult.TYPE, new NativeBundleResult(
                        new NativePlayerInventoryResult(action.opening(), action.generation(), action.request(), action.revision(), Boolean.TRUE.equals(accepted)),
                        NativeBundleResult.sound(action.kind(), accepted)));
            }
            case NativeCookingAction.CHANNEL -> {
                final NativeCookingAction action = decode(NativeCookingAction.TYPE, payload);
                final NativeCookingUiState cooking = user.get(NativeCookingUiState.class);
                // The action is applied first, so the reply carries both the verdict and the state
                // that is current after it.
                final boolean accepted = cooking.handleAction(action);
                reply(user, NativeCookingActionResult.CHANNEL, NativeCookingActionResult.TYPE, new NativeCookingActionResult(action, accepted, cooking.current(action)));
            }
            case NativeCookingQuery.CHANNEL -> {
                final NativeCookingQuery query = decode(NativeCookingQuery.TYPE, payload);
                // Queries are answered right away with whatever handleQuery returns for them.
                reply(user, NativeCookingQueryResult.CHANNEL, NativeCookingQueryResult.TYPE, new NativeCookingQueryResult(query, user.get(NativeCookingUiState.class).handleQuery(query)));
            }
            // Hold actions answer through a callback, so a reply goes out each time the handler
            // calls it, not once after handleHoldAction returns.
            case NativeCookingHoldAction.CHANNEL -> user.get(NativeCookingUiState.class).handleHoldAction(decode(NativeCookingHoldAction.TYPE, payload),
                    result -> reply(user, NativeCookingHoldResult.CHANNEL, NativeCookingHoldResult.TYPE, result));
            case NativeCookingSourceAction.CHANNEL -> {
                final NativeCookingSourceAction action = decode(NativeCookingSourceAction.TYPE, payload);
                final NativeCookingUiState cooking = user.get(NativeCookingUiState.class);
                // Like the cooking action, but the current state is looked up by the action's
                // source.
                final boolean accepted = cooking.handleSourceAction(action);
                reply(user, NativeCookingSourceResult.CHANNEL, NativeCookingSourceResult.TYPE, new NativeCookingSourceResult(action, accepted, cooking.current(action.source())));
            }
            case NativeCookingBundleAction.CHANNEL -> {
                final NativeCookingBundleAction action = decode(NativeCookingBundleAction.TYPE, payload);
                final NativeCookingUiState cooking = user.get(NativeCookingUiState.class);
                final NativeBundleActionSession.Outcome outcome = cooking.handleBundleAction(action);
                reply(user, NativeCookingBundleResult.CHANNEL, NativeCookingBundleResult.TYPE,
                        NativeCookingBundleResult.reply(action, outcome == null ? null : outcome.successful(), cooking.current(action.source())));
            }
            case NativeContainerMessage.CURRENT_CHANNEL -> {
                final NativeContainerAction action = decode(NativeContainerAction.TYPE, payload);
                // Every container action is applied, whatever its mode.
                final boolean accepted = user.get(NativeContainerUiState.class).handleAction(action);
                // The native screen waits for the answer to its activation.
                if (action.mode() == NativeContainerAction.Mode.ACTIVATE) {
                    reply(user, NativeContainerStatus.CHANNEL, NativeContainerStatus.TYPE, new NativeContainerStatus(action.menuId(), action.sequence(), accepted));
                }
            }
            // The native cooking screen's recipe-book change: kept, sent to the server, shown in the
            // Java book and the next cooking update.
            case NativeFurnaceOptions.CHANNEL -> {
                final FurnaceOptions options = decode(NativeFurnaceOptions.TYPE, payload);
                final InventoryOptionsStorage storage = user.get(InventoryOptionsStorage.class);
                // The options are applied first because sendJavaSettings runs on the same storage
                // afterwards; the update to the cooking screen is sent last.
                storage.apply(options);
                InventoryPackets.sendFurnaceOptions(user, options);
                storage.sendJavaSettings(user);
                InventoryOptionsStorage.sendNativeUpdate(user, options);
                NativeCookingUiState.sendUpdate(user);
            }
            // The prediction and input channels only record into their storages and never answer.
            case VehiclePrediction.CHANNEL -> user.get(VehiclePredictionStorage.class).record(decode(VehiclePrediction.TYPE, payload));
            case PlayerPrediction.CHANNEL -> InputPackets.prediction(user, decode(PlayerPrediction.TYPE, payload));
            case PlayerInput.CHANNEL -> user.get(PlayerInputStorage.class).recordRawInput(decode(PlayerInput.TYPE, payload));
            case PlayerMiningInput.CHANNEL -> user.get(PlayerInputStorage.class).recordMiningInput(decode(PlayerMiningInput.TYPE, payload));
            case ItemUsePrediction.CHANNEL -> user.get(PlayerInputStorage.class).recordItemUsePrediction(decode(ItemUsePrediction.TYPE, payload));
            case BlockUsePrediction.CHANNEL -> user.get(BlockUseStorage.class).predict(decode(BlockUsePrediction.TYPE, payload));
            // The air variant has its own codec but uses the same predict call.
            case BlockUsePrediction.AIR_CHANNEL -> user.get(BlockUseStorage.class).predict(decode(BlockUsePrediction.AIR_TYPE, payload));
            case PlayerBlockUse.CHANNEL -> {
                final BlockUseStorage blockUse = user.get(BlockUseStorage.class);
                // Holding only marks the use; letting go ends the item use with whatever release
                // returns.
                if (decode(PlayerBlockUse.TYPE, payload).held()) blockUse.hold();
                else InputPackets.stopItemUseOn(user, blockUse.release());
            }
            // The payload is a confirmation, handed to the resource pack storage.
            case NativeUiContext.CHANNEL -> user.get(ResourcePackStorage.class).confirmUiContext(decode(NativeUiContext.Confirmation.TYPE, payload));
            default -> {
                // A channel of no translator feature has nowhere to go on Bedrock.
            }
        }
    };

    /**
     * Decodes a whole payload; the codecs reject trailing bytes.
     */
    private static <T> T decode(final Type<T> type, final byte[] payload) {
        // The array is wrapped, not copied, and released in finally even when the codec throws.
        final ByteBuf buffer = Unpooled.wrappedBuffer(payload);
        try {
            return type.read(buffer);
        } finally {
            buffer.release();
        }
    }

    /**
     * Sends a value on a channel the client registered; otherwise nothing.
     */
    static <T> void reply(final UserConnection user, final String channel, final Type<T> type, final T value) {
        // Checked before anything is built: for example, until a minecraft:register lists
        // NativeBundleResult.CHANNEL, every bundle result is dropped without a trace.
        if (!user.get(ChannelStorage.class).hasChannel(channel)) return;
        // The reply is a clientbound custom payload, written as the channel name and then the
        // value in its codec's form.
        final PacketWrapper packet = PacketWrapper.create(ClientboundPackets26_3.CUSTOM_PAYLOAD, user);
        packet.write(Types.STRING, channel);
        packet.write(type, value);
        packet.send(BedrockProtocol.class);
    }

    private MultiStatePackets() {
    }

}
