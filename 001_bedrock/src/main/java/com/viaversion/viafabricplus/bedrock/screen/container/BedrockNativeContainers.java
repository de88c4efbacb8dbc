/*
 * Replaces ordinary Java container screens with Bedrock-native container screens when the server
 * sends native container messages for the menu that is open. register declares the payload types
 * and attaches receivers to each new connection. Most messages go through accept on the client
 * thread, which checks the open menu against the message, claims it in the presentation controller
 * and offers a Presentation. A non-null result, from offer or later from contents, is passed to
 * present, which builds and installs the native screen. Static state shared by all paths: the
 * controller, the latest logical contents, a tick counter, and the menu being swapped during
 * replace; any failure falls back to the ordinary controls.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.ui.BedrockUiContext;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.DispenserMenu;
import net.minecraft.world.inventory.HopperMenu;
import net.minecraft.world.inventory.ShulkerBoxMenu;
import net.draberia.viabedrock.api.model.NativeContainerMessage;
import net.draberia.viabedrock.api.resourcepack.ui.ContainerUi;

public final class BedrockNativeContainers {
    /**
     * Controller keyed by connection, menu and container id, shared by every receiver and the tick
     * handler; begin runs on connect and clear on disconnect.
     */
    private static final NativeContainerPresentationController<ClientPacketListener, AbstractContainerMenu, Presentation> PRESENTATIONS = new NativeContainerPresentationController<>();
    /**
     * Non-null only while replace is inside setScreenAndShow, so replacing(menu) is true only
     * during that swap.
     */
    private static AbstractContainerMenu replacing;
    /**
     * Contents of the most recently accepted message; reset to null by any accepted non-logical
     * message and on disconnect, and read by the items receiver.
     */
    private static NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical;
    /**
     * Client tick count used as the controller's clock for offer, contents and tick.
     */
    private static long ticks;

    private BedrockNativeContainers() {
    }

    /**
     * Read on every call, so changing the setting affects the next accept or present.
     */
    static boolean enabled() {
        return ViaFabricPlusBedrock.impl().settings().nativeInventoryScreens().isActive();
    }

    /**
     * Payload types are registered once here, but receivers are attached inside INIT so that each
     * new connection gets its own set.
     */
    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeInventoryDragPayload.TYPE, NativeInventoryDragPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(NativeInventoryDragPayload.TYPE, NativeInventoryDragPayload.CODEC);
        // Drag payloads are received but intentionally ignored
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeInventoryDragPayload.TYPE, (payload, context) -> {
        }));
        BedrockNativeCooking.register();
        BedrockPlayerInventory.register();
        BedrockNativePlayerInventory.register();
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerPayload.TYPE, NativeContainerPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerCurrentPayload.TYPE, NativeContainerCurrentPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerFamiliesPayload.TYPE, NativeContainerFamiliesPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerStatusPayload.TYPE, NativeContainerStatusPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerWorkstationsPayload.TYPE, NativeContainerWorkstationsPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerDataPayload.TYPE, NativeContainerDataPayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(NativeContainerItemsPayload.TYPE, NativeContainerItemsPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Items are applied on the client thread, only to existing logical contents and only
            // while this listener is still the live connection; the player's current menu is
            // passed, not the one captured when the message was accepted.
            ClientPlayNetworking.registerReceiver(NativeContainerItemsPayload.TYPE, (payload, context) -> client.execute(() -> {
                final var contents = logical;
                if (contents != null && client.player != null && connected(listener)) {
                    contents.apply(listener, client.player.containerMenu, payload.message(), payload.stacks());
                }
            }));
            // Workstation messages share the accept path with format 4.
            ClientPlayNetworking.registerReceiver(NativeContainerWorkstationsPayload.TYPE, (payload, context) -> accept(listener, payload.message(), 4));
            // Data reaches only a native screen that is already open; otherwise the payload is
            // dropped.
            ClientPlayNetworking.registerReceiver(NativeContainerDataPayload.TYPE, (payload, context) -> client.execute(() -> {
                final var currentScreen = client.gui.screen();
                if (currentScreen instanceof BedrockNativeContainerScreen screen) {
                    screen.updateData(listener, payload.data());
                }
            }));
        });
        PayloadTypeRegistry.serverboundPlay().register(NativeContainerActionPayload.TYPE, NativeContainerActionPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // The controller is started for this listener before the main native container
            // receiver is attached.
            PRESENTATIONS.begin(listener);
            ClientPlayNetworking.registerReceiver(NativeContainerPayload.TYPE, (payload, context) -> accept(listener, payload.message(), 1));
        });
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerCurrentPayload.TYPE, (payload, context) -> accept(listener, payload.message(), 2)));
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerFamiliesPayload.TYPE, (payload, context) -> accept(listener, payload.message(), 3)));
        // The activation status is forwarded only to an open native screen and ignored otherwise.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(NativeContainerStatusPayload.TYPE, (payload, context) -> client.execute(() -> {
            final var currentScreen = client.gui.screen();
            if (currentScreen instanceof BedrockNativeContainerScreen screen) {
                screen.activationResult(listener, payload.status());
            }
        })));
        // Clearing logical here leaves late item payloads from the old connection with nothing to
        // apply to.
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            PRESENTATIONS.clear(listener);
            logical = null;
        });
        // With no player the controller gets a null menu and id -1; listener is null while not
        // connected.
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            ticks++;
            final var listener = client.getConnection();
            final var menu = client.player == null ? null : client.player.containerMenu;
            PRESENTATIONS.tick(listener, menu, menu == null ? -1 : menu.containerId, ticks);
        });
    }

    /**
     * Format records which payload delivered the message: 1 native container, 2 current, 3
     * families, 4 workstations. Only 1 and 2 constrain nativeActions; for example, a message with
     * nativeActions true arriving as format 1 throws and is then logged or falls back.
     */
    static void accept(final ClientPacketListener owner, final NativeContainerMessage message, final int format) {
        final var client = Minecraft.getInstance();
        client.execute(() -> {
            // Runs on the client thread; a stale connection, a disabled setting or a missing
            // player drops the message silently.
            if (!enabled() || !connected(owner) || client.player == null) return;
            final var menu = client.player.containerMenu;
            final var currentScreen = client.gui.screen();
            // The shown screen must be a container screen for exactly the player's current menu,
            // its layout must match the message, and the controller must accept the claim for this
            // menu id and sequence; any miss returns without logging.
            if (!(currentScreen instanceof AbstractContainerScreen<?> ordinary) || ordinary.getMenu() != menu || !matches(menu, message)
                    || !PRESENTATIONS.claim(owner, menu, menu.containerId, message.menuId(), message.sequence())) return;
            try {
                final var program = BedrockUiContext.program(message.context());
                // Thrown so the catch below treats an unknown UI program like any other
                // presentation failure.
                if (program == null) {
                    throw new IllegalArgumentException("Native inventory belongs to another UI program");
                }
                final var nativeActions = message.nativeActions();
                if (format == 1 && nativeActions || format == 2 && !nativeActions) {
                    throw new IllegalArgumentException("Native inventory action capability differs");
                }
                if (message.kind().logical() && !nativeActions) {
                    throw new IllegalArgumentException("Logical native inventory requires native actions");
                }
                // Logical contents are built only for logical kinds and are stored before offer,
                // so item payloads can reach them even while the presentation is still held back.
                final var contents = message.kind().logical()
                        ? new NativeLogicalContents<ClientPacketListener, AbstractContainerMenu>(owner, menu, menu.containerId, message.sequence(), message.containerSlots())
                        : null;
                logical = contents;
                final var presentation = new Presentation(owner, menu, ordinary, message, message.ui(program), nativeActions, contents);
                // Waiting for contents is only requested when native actions are in use; offer
                // then returns null and the presentation is released later through contents.
                final var awaiting = nativeActions
                        && message.awaitingContents();
                final var ready = PRESENTATIONS.offer(owner, menu, menu.containerId, message.sequence(), awaiting, ticks, presentation);
                if (ready != null) {
                    present(ready);
                }
            } catch (final RuntimeException error) {
                // If the screen shown is already a native screen, that screen falls back;
                // otherwise the warning is logged and the ordinary screen stays.
                if (ordinary instanceof BedrockNativeContainerScreen previous) {
                    failedPresentation(previous, error);
                    return;
                }
                ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; keeping ordinary controls", error);
            }
        });
    }

    /**
     * Unlike accept, this does not move onto the client thread itself. Ids other than the open
     * menu's are ignored, and the controller returns a held presentation only once it is ready.
     */
    public static void contents(final ClientPacketListener owner, final int menuId) {
        final var client = Minecraft.getInstance();
        if (!connected(owner) || client.player == null) return;
        final var menu = client.player.containerMenu;
        if (menu.containerId != menuId) return;
        final var presentation = PRESENTATIONS.contents(owner, menu, menuId, ticks);
        if (presentation != null) {
            present(presentation);
        }
    }

    /**
     * Everything is checked again because the open screen or menu may have changed since the
     * message was accepted.
     */
    private static void present(final Presentation presentation) {
        final var client = Minecraft.getInstance();
        if (!enabled() || !current(presentation.owner, presentation.menu) || !(client.gui.screen() instanceof AbstractContainerScreen<?> ordinary) || ordinary.getMenu() != presentation.menu) return;
        final var screen = new BedrockNativeContainerScreen(presentation.owner, presentation.ordinary, client.player.getInventory(), presentation.ordinary.getTitle(),
                presentation.program, presentation.message.kind(), presentation.nativeActions, presentation.message.sequence(), presentation.message.data(),
                presentation.message.containerSlots(), presentation.logical);
        try {
            // The screen is laid out at its native viewport size first, installed next and
            // activated last.
            screen.prepare(client.font, screen.nativeViewport().width(), screen.nativeViewport().height());
            replace(screen);
            screen.activate();
        } catch (final RuntimeException error) {
            // When the shown screen is still the captured one and is itself a native screen, the
            // new screen is discarded and the old one falls back; finally makes that fallback run
            // even if discard throws.
            if (client.gui.screen() == ordinary && ordinary instanceof BedrockNativeContainerScreen previous) {
                try {
                    screen.discard();
                } finally {
                    previous.fallback(error);
                }
            } else {
                failedPresentation(screen, error);
            }
        }
    }

    /**
     * A screen that is already shown falls back in place; one that was never shown is discarded
     * and the failure is logged.
     */
    static void failedPresentation(final BedrockNativeContainerScreen screen, final RuntimeException error) {
        if (Minecraft.getInstance().gui.screen() == screen) {
            screen.fallback(error);
            return;
        }
        screen.discard();
        ViaFabricPlusBedrock.impl().logger().warn("Unsupported native inventory presentation; keeping ordinary controls", error);
    }

    /**
     * Logical kinds must map onto a chest: for example, if javaContainerSlots returns 27, a 3-row
     * chest menu with 63 slots matches, counting 36 slots beyond the container's own.
     */
    static boolean matches(final AbstractContainerMenu menu, final NativeContainerMessage message) {
        if (message.kind().logical()) {
            final var slots = message.kind().javaContainerSlots(message.containerSlots());
            return menu instanceof ChestMenu chest && chest.getRowCount() * 9 == slots && menu.slots.size() == slots + 36;
        }
        return matches(menu, message.kind());
    }

    /**
     * Non-logical kinds need the total slot count to equal the kind's container slots plus 36,
     * plus a menu type check; a shulker box also accepts a 3-row chest menu, and LOGICAL_CHEST
     * never matches here.
     */
    static boolean matches(final AbstractContainerMenu menu, final ContainerUi.Kind kind) {
        return menu != null
                && !kind.logical()
                && menu.slots.size() == kind.containerSlots() + 36
                && switch (kind) {
                    case CHEST_3_ROWS, CHEST_6_ROWS, ENDER_CHEST, BARREL -> menu instanceof ChestMenu chest && chest.getRowCount() * 9 == kind.containerSlots();
                    case SHULKER_BOX -> menu instanceof ShulkerBoxMenu || menu instanceof ChestMenu chest && chest.getRowCount() == 3;
                    case HOPPER -> menu instanceof HopperMenu;
                    case BREWING_STAND -> menu instanceof BrewingStandMenu;
                    case DISPENSER, DROPPER -> menu instanceof DispenserMenu;
                    case LOGICAL_CHEST -> false;
                };
    }

    /**
     * The owner must be the client's current listener, not just any listener, and its connection
     * must still be open; listeners from earlier connections fail.
     */
    private static boolean connected(final ClientPacketListener owner) {
        final var listener = Minecraft.getInstance().getConnection();
        return owner != null && listener == owner && owner.getConnection().isConnected();
    }

    /**
     * Besides the live connection and open menu, the controller must still treat this menu as the
     * current presentation.
     */
    static boolean current(final ClientPacketListener owner, final AbstractContainerMenu menu) {
        final var client = Minecraft.getInstance();
        return connected(owner) && client.player != null && client.player.containerMenu == menu
                && PRESENTATIONS.current(owner, menu, menu.containerId);
    }

    /**
     * Does nothing if the menu changed. The finally block resets replacing even when
     * setScreenAndShow throws.
     */
    static void replace(final AbstractContainerScreen<?> screen) {
        final var client = Minecraft.getInstance();
        if (client.player == null || client.player.containerMenu != screen.getMenu()) return;
        replacing = screen.getMenu();
        try {
            client.setScreenAndShow(screen);
        } finally {
            replacing = null;
        }
    }

    public static void playerScreenInstalled() {
        BedrockPlayerInventory.installed();
    }

    public static boolean admitPlayerScreen(final Screen screen) {
        return BedrockPlayerInventory.admit(screen);
    }

    /**
     * Only a native screen that is actually shown is handled; it receives the cursor position
     * converted into its native viewport at once instead of waiting for mouse movement.
     */
    public static void screenInstalled(final Screen screen) {
        if (screen instanceof BedrockNativeContainerScreen nativeScreen) {
            final var client = Minecraft.getInstance();
            if (client.gui.screen() != screen) return;
            final var window = client.getWindow();
            final var viewport = nativeScreen.nativeViewport();
            nativeScreen.mouseMoved(
                    viewport.pointerX(client.mouseHandler.getScaledXPos(window)),
                    viewport.pointerY(client.mouseHandler.getScaledYPos(window))
            );
        }
    }

    public static boolean replacing(final AbstractContainerMenu menu) {
        // Compares by identity, so a different menu object with the same id does not count.
        return replacing != null && replacing == menu;
    }

    /**
     * Everything present needs later; ordinary is the screen that was shown when the message was
     * accepted.
     */
    private record Presentation(ClientPacketListener owner, AbstractContainerMenu menu, AbstractContainerScreen<?> ordinary,
                                NativeContainerMessage message, ContainerUi program, boolean nativeActions,
                                NativeLogicalContents<ClientPacketListener, AbstractContainerMenu> logical) {
    }
}
