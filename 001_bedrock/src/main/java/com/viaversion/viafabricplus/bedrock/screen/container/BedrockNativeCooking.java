/*
 * Connects a Bedrock-style cooking screen for furnaces, blast furnaces and smokers to the Fabric
 * client, using one presentation controller shared by all handlers. Each play connection gets its
 * own payload receivers, and they pass server messages to the controller under the key of
 * connection, open menu and container id. Each client tick refreshes send capabilities, retires
 * expired presentations, ticks the controller, flushes queued searches and then tries to swap the
 * displayed container screen for a native one. Player actions, searches and retirement go back
 * through the same controller and only send while the connection, menu and screen still line up;
 * transport failures retire the presentation and are logged.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockInventorySounds;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BlastFurnaceMenu;
import net.minecraft.world.inventory.FurnaceMenu;
import net.minecraft.world.inventory.SmokerMenu;
import net.draberia.viabedrock.api.model.NativeCookingAction;
import net.draberia.viabedrock.api.model.NativeCookingMessage;
import net.draberia.viabedrock.api.resourcepack.ui.CookingUi;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InputMode;

/**
 * Holds only static entry points; all mutable state lives in the shared controller below.
 */
final class BedrockNativeCooking {
    /**
     * One controller serves every connection, so each lookup passes owner, menu and containerId to
     * select the presentation that belongs to the current menu of the current connection.
     */
    private static final NativeCookingPresentationController<ClientPacketListener, AbstractContainerMenu> PRESENTATIONS =
        new NativeCookingPresentationController<>();

    private BedrockNativeCooking() {
    }

    /**
     * Must run before any play connection opens, because Fabric payload types have to be
     * registered before receivers are attached or payloads are sent.
     */
    static void register() {
        // Clientbound types are the ones this client receives and serverbound types the ones it
        // sends; each TYPE and CODEC pair must match what the server side encodes.
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingPayload.TYPE, NativeCookingPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingProgressPayload.TYPE, NativeCookingProgressPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingActionResultPayload.TYPE, NativeCookingActionResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingActionPayload.TYPE, NativeCookingActionPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingQueryPayload.TYPE, NativeCookingQueryPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingQueryResultPayload.TYPE, NativeCookingQueryResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingHoldPayload.TYPE, NativeCookingHoldPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingBundlePayload.TYPE, NativeCookingBundlePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingBundleResultPayload.TYPE, NativeCookingBundleResultPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingHoldResultPayload.TYPE, NativeCookingHoldResultPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeCookingSourcePayload.TYPE, NativeCookingSourcePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeCookingSourceResultPayload.TYPE, NativeCookingSourceResultPayload.CODEC);
        // Receivers are registered for each connection and capture that connection as owner;
        // begin(owner) is called first, so it always comes before any payload handled on this
        // connection.
        ClientPlayConnectionEvents.INIT.register((owner, client) -> {
            PRESENTATIONS.begin(owner);
            // Networking callbacks are moved onto the client thread with execute; by the time they
            // run the connection may have changed, so connected(owner) and the player are checked
            // again before the menu is read.
            ClientPlayNetworking.registerReceiver(NativeCookingSourceResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
                if (!connected(owner) || context.client().player == null) return;
                final AbstractContainerMenu menu = context.client().player.containerMenu;
                final NativeCookingPresentation presentation =
                    PRESENTATIONS.current(owner, menu, menu.containerId);
                if (presentation != null) presentation.result(payload.result());
            }));
            // Bundle results also take a sound callback, so the presentation can play inventory
            // sounds when it applies the result.
            ClientPlayNetworking.registerReceiver(NativeCookingBundleResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
                if (!connected(owner) || context.client().player == null) return;
                final AbstractContainerMenu menu = context.client().player.containerMenu;
                final NativeCookingPresentation presentation =
                    PRESENTATIONS.current(owner, menu, menu.containerId);
                if (presentation != null) presentation.result(payload.result(), BedrockInventorySounds::play);
            }));
            // Hold results are applied to the presentation of the open menu in the same way as
            // source results; a null lookup discards the result.
            ClientPlayNetworking.registerReceiver(NativeCookingHoldResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
                if (!connected(owner) || context.client().player == null) return;
                final AbstractContainerMenu menu = context.client().player.containerMenu;
                final NativeCookingPresentation presentation =
                    PRESENTATIONS.current(owner, menu, menu.containerId);
                if (presentation != null) presentation.result(payload.result());
            }));
            // Full cooking messages go through accept, which also checks the displayed screen and
            // the furnace family before building anything.
            ClientPlayNetworking.registerReceiver(NativeCookingPayload.TYPE, (payload, context) -> context.client().execute(() -> accept(owner, payload.message())));
            // Progress goes to the controller instead of to a looked-up presentation, so the
            // controller decides whether the menu and id still match.
            ClientPlayNetworking.registerReceiver(NativeCookingProgressPayload.TYPE, (payload, context) -> context.client().execute(() -> {
                if (!connected(owner) || context.client().player == null) return;
                final AbstractContainerMenu menu = context.client().player.containerMenu;
                PRESENTATIONS.progress(owner, menu, menu.containerId, payload.progress());
            }));
            ClientPlayNetworking.registerReceiver(NativeCookingQueryResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
                if (!connected(owner) || context.client().player == null) return;
                final AbstractContainerMenu menu = context.client().player.containerMenu;
                final NativeCookingPresentation presentation =
                    PRESENTATIONS.current(owner, menu, menu.containerId);
                if (presentation != null) presentation.result(payload.result());
            }));
            // Action results also go to the controller, which pairs them with pending actions for
            // this menu and id.
            ClientPlayNetworking.registerReceiver(NativeCookingActionResultPayload.TYPE, (payload, context) -> context.client().execute(() -> {
                if (!connected(owner) || context.client().player == null) return;
                final AbstractContainerMenu menu = context.client().player.containerMenu;
                PRESENTATIONS.result(owner, menu, menu.containerId, payload.result());
            }));
        });
        // Drops all presentation state held for the connection that closed.
        ClientPlayConnectionEvents.DISCONNECT.register((owner, client) -> PRESENTATIONS.clear(owner));
        // The order matters: capability, expiry, tick, query flush, then presentation of a screen.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player the menu is null and the controller is ticked with id -1.
            var menu = client.player == null ? null : client.player.containerMenu;
            // The action capability is refreshed every tick, even with no open menu, so the
            // controller can react when the server starts or stops accepting action payloads.
            PRESENTATIONS.capability(
                client.getConnection(),
                ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE)
            );
            if (menu != null) {
                final NativeCookingPresentation previous =
                    PRESENTATIONS.current(client.getConnection(), menu, menu.containerId);
                // Expired presentations are retired before the tick while they are still current,
                // so retire can send cancellations to the server instead of only dropping them
                // locally.
                if (previous != null && previous.expired()) retire(client.getConnection(), menu, previous);
            }
            PRESENTATIONS.tick(client.getConnection(), menu, menu == null ? -1 : menu.containerId);
            // The presentation is looked up again because the retire or tick just above may have
            // replaced or removed it.
            if (menu != null) {
                final NativeCookingPresentation presentation =
                    PRESENTATIONS.current(client.getConnection(), menu, menu.containerId);
                if (presentation != null) {
                    // Each optional channel is checked separately, so the presentation can turn
                    // off search, hold, source or bundle features the server does not accept.
                    presentation.searchCapability(ClientPlayNetworking.canSend(NativeCookingQueryPayload.TYPE));
                    presentation.holdCapability(ClientPlayNetworking.canSend(NativeCookingHoldPayload.TYPE));
                    presentation.sourceCapability(ClientPlayNetworking.canSend(NativeCookingSourcePayload.TYPE));
                    presentation.bundleCapability(ClientPlayNetworking.canSend(NativeCookingBundlePayload.TYPE));
                    try {
                        // Searches queued by query are sent here, at most once per tick per
                        // presentation, through the query payload.
                        presentation.flushQuery(query -> ClientPlayNetworking.send(new NativeCookingQueryPayload(query)));
                    } catch (RuntimeException failedTransport) {
                        // A failed send retires the presentation, so later ticks do not keep
                        // retrying on a broken transport.
                        PRESENTATIONS.retire(client.getConnection(), menu, menu.containerId);
                        ViaFabricPlusBedrock.impl().logger().warn("Unable to send native cooking search", failedTransport);
                    }
                }
            }
            // Runs last, so a screen swap sees the capabilities and presentation state updated in
            // this tick.
            present(client);
        });
    }

    /**
     * Sends one recipe action from the native screen; returns true only when all guards pass and
     * the controller accepts and sends the action, and false otherwise.
     */
    static boolean action(
        final ClientPacketListener owner,
        final AbstractContainerMenu menu,
        final int recipe,
        final NativeCookingAction.Mode mode,
        final int phase
    ) {
        final var client = Minecraft.getInstance();
        // The action must come from the screen that shows this exact menu; for example, phase 0
        // while the cursor still carries a stack is rejected so a new action cannot start with
        // items in hand.
        if (
            !connected(owner)
                || client.player == null
                || client.player.containerMenu != menu
                || !(client.gui.screen() instanceof AbstractContainerScreen<?> screen)
                || screen.getMenu() != menu
                || phase == 0 && !menu.getCarried().isEmpty()
        ) return false;
        final NativeCookingPresentation presentation =
            PRESENTATIONS.current(owner, menu, menu.containerId);
        // The native screen must be showing this same presentation, so a click on a stale screen
        // cannot act on a newer one.
        if (
            presentation == null || !(
                screen instanceof BedrockNativeContainerScreen native1
                    && native1.presents(presentation)
            )
        ) return false;
        final boolean available =
            ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE);
        // Updates the controller's capability before sending, so a server that stopped accepting
        // actions is recorded even when this call returns false.
        PRESENTATIONS.capability(owner, available);
        if (!available) return false;
        try {
            return PRESENTATIONS.action(
                owner,
                menu,
                menu.containerId,
                recipe,
                mode,
                InputMode.Mouse.getValue(),
                phase,
                action -> ClientPlayNetworking.send(new NativeCookingActionPayload(action))
            );
        } catch (final RuntimeException failedTransport) {
            // A transport failure retires the presentation so later input is not sent into a
            // broken state; the caller gets false.
            PRESENTATIONS.retire(owner, menu, menu.containerId);
            ViaFabricPlusBedrock.impl().logger().warn(
                "Unable to send native cooking input; retiring its presentation",
                failedTransport
            );
            return false;
        }
    }

    /**
     * Records a search text for the presentation; no sender is passed here, and the query payload
     * is sent from the tick's flushQuery.
     */
    static boolean query(
        final ClientPacketListener owner,
        final AbstractContainerMenu menu,
        final String text
    ) {
        final var client = Minecraft.getInstance();
        if (
            !connected(owner)
                || client.player == null
                || client.player.containerMenu != menu
                || !(client.gui.screen() instanceof BedrockNativeContainerScreen screen)
                || screen.getMenu() != menu
        ) return false;
        final NativeCookingPresentation presentation =
            PRESENTATIONS.current(owner, menu, menu.containerId);
        return presentation != null
            && screen.presents(presentation)
            && ClientPlayNetworking.canSend(NativeCookingQueryPayload.TYPE)
            && PRESENTATIONS.query(owner, menu, menu.containerId, text);
    }

    /**
     * Ends a presentation; it releases held server-side inputs through action, hold and source
     * payloads while the presentation is still live, and otherwise retires it only locally.
     */
    static void retire(
        final ClientPacketListener owner,
        final AbstractContainerMenu menu,
        final NativeCookingPresentation presentation
    ) {
        try {
            final var client = Minecraft.getInstance();
            final NativeCookingPresentation current =
                PRESENTATIONS.current(owner, menu, menu.containerId);
            // Release pending inputs on the server only while this presentation is still live; otherwise drop it locally
            if (
                connected(owner)
                    && client.player != null
                    && client.player.containerMenu == menu
                    && (current == null || current == presentation)
                    && ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE)
            ) presentation.cancel(
                action -> ClientPlayNetworking.send(new NativeCookingActionPayload(action)),
                action -> {
                    // Hold and source releases are skipped when the server does not accept that
                    // channel; the action channel was already checked in the condition above.
                    if (ClientPlayNetworking.canSend(NativeCookingHoldPayload.TYPE)) {
                        ClientPlayNetworking.send(new NativeCookingHoldPayload(action));
                    }
                },
                action -> {
                    if (ClientPlayNetworking.canSend(NativeCookingSourcePayload.TYPE)) {
                        ClientPlayNetworking.send(new NativeCookingSourcePayload(action));
                    }
                }
            ); else presentation.retire();
        } catch (final RuntimeException failedRelease) {
            // Release failures are only logged; the finally block still removes the presentation.
            ViaFabricPlusBedrock.impl().logger().warn(
                "Unable to release retired native cooking input",
                failedRelease
            );
        } finally {
            // Removes the entry only when it is still this presentation, so a newer presentation
            // created meanwhile is left in place.
            if (PRESENTATIONS.current(owner, menu, menu.containerId) == presentation) {
                PRESENTATIONS.retire(owner, menu, menu.containerId);
            }
        }
    }

    /**
     * Swaps the displayed container screen for a native screen once a presentation exists for the
     * open menu.
     */
    private static void present(final Minecraft client) {
        if (!BedrockNativeContainers.enabled()) return;
        final ClientPacketListener owner = client.getConnection();
        if (!connected(owner) || client.player == null) return;
        if (!ClientPlayNetworking.canSend(NativeCookingActionPayload.TYPE)) return;
        final AbstractContainerMenu menu = client.player.containerMenu;
        final NativeCookingPresentation presentation =
            PRESENTATIONS.current(owner, menu, menu.containerId);
        if (
            presentation == null
                || !(client.gui.screen() instanceof AbstractContainerScreen<?> displayed)
                || displayed.getMenu() != menu
        ) return;
        // Nothing to do when the native screen already shows this presentation.
        if (
            displayed instanceof BedrockNativeContainerScreen native1
                && native1.presents(presentation)
        ) return;
        // A native screen showing an older presentation is unwrapped to its original screen, so
        // native screens are never nested inside each other.
        @SuppressWarnings("unchecked")
        final AbstractContainerScreen<? extends AbstractContainerMenu> ordinary =
            displayed instanceof BedrockNativeContainerScreen native1
                ? (AbstractContainerScreen<? extends AbstractContainerMenu>) native1.original()
                : (AbstractContainerScreen<? extends AbstractContainerMenu>) displayed;
        // The last argument is a liveness check the screen can call later; it stays true only
        // while this connection, menu and presentation are all still current.
        final BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(
            owner,
            ordinary,
            client.player.getInventory(),
            ordinary.getTitle(),
            presentation,
            false,
            presentation.message().sequence(),
            System::nanoTime,
            () -> connected(owner)
                && client.player != null
                && client.player.containerMenu == menu
                && PRESENTATIONS.current(owner, menu, menu.containerId) == presentation
        );
        try {
            // The screen is prepared at its native viewport size before replacing the displayed
            // one, so a layout failure leaves the ordinary screen in place.
            screen.prepare(
                client.font,
                screen.nativeViewport().width(),
                screen.nativeViewport().height()
            );
            BedrockNativeContainers.replace(screen);
        } catch (final RuntimeException unsupported) {
            // An unsupported layout retires the presentation first and then reports the failed
            // screen.
            retire(owner, menu, presentation);
            BedrockNativeContainers.failedPresentation(screen, unsupported);
        }
    }

    /**
     * Builds or updates the presentation from a full cooking message, only while the displayed
     * screen shows the player's open menu of the matching furnace family.
     */
    private static void accept(
        final ClientPacketListener owner,
        final NativeCookingMessage message
    ) {
        if (!BedrockNativeContainers.enabled()) return;
        final var client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null) return;
        final AbstractContainerMenu menu = client.player.containerMenu;
        // Messages for another screen, menu or family are dropped without error.
        if (
            !(client.gui.screen() instanceof AbstractContainerScreen<?> screen)
                || screen.getMenu() != menu
                || !matches(menu, message.view().family())
        ) return;
        try {
            PRESENTATIONS.accept(
                owner,
                menu,
                menu.containerId,
                message,
                item -> BedrockCreativeCatalog.toNative(item, client.player.registryAccess())
            );
            final NativeCookingPresentation presentation =
                PRESENTATIONS.current(owner, menu, menu.containerId);
            if (presentation != null) {
                // Capabilities are set at once instead of waiting for the next tick, so the first
                // native frame already shows only supported features.
                presentation.searchCapability(
                    ClientPlayNetworking.canSend(NativeCookingQueryPayload.TYPE)
                );
                presentation.holdCapability(
                    ClientPlayNetworking.canSend(NativeCookingHoldPayload.TYPE)
                );
                presentation.sourceCapability(
                    ClientPlayNetworking.canSend(NativeCookingSourcePayload.TYPE)
                );
                presentation.bundleCapability(
                    ClientPlayNetworking.canSend(NativeCookingBundlePayload.TYPE)
                );
            }
        } catch (final RuntimeException unsupported) {
            // A rejected message is logged and no native screen is built; the ordinary screen
            // stays.
            ViaFabricPlusBedrock.impl().logger().warn(
                "Unsupported native cooking presentation; retaining ordinary controls",
                unsupported
            );
        }
    }

    // A cooking menu has three furnace slots plus the 36 player inventory slots
    static boolean matches(final AbstractContainerMenu menu, final CookingUi.Family family) {
        // A null menu gives false; a non-null menu needs exactly 39 slots and the menu class that
        // matches the family.
        return menu != null
            && menu.slots.size() == 39
            && switch (family) {
            case FURNACE -> menu instanceof FurnaceMenu;
            case BLAST_FURNACE -> menu instanceof BlastFurnaceMenu;
            case SMOKER -> menu instanceof SmokerMenu;
        };
    }

    /**
     * True only when owner is still the client's current connection and its network link is open,
     * which rejects callbacks left over from a replaced or closed connection.
     */
    private static boolean connected(final ClientPacketListener owner) {
        return owner != null
            && Minecraft.getInstance().getConnection() == owner
            && owner.getConnection().isConnected();
    }
}
