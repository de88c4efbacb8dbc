/*
 * Keeps one client-side presentation of a server-driven player inventory or crafting-table view
 * for the current play connection and swaps it in for the vanilla container screen. register wires
 * up the payload types, the receivers for each connection, cleanup on disconnect and an
 * end-of-tick hook. Incoming messages pass through accept, which checks the target menu and then
 * builds or updates the presentation; tick later wraps the displayed screen in a
 * BedrockNativeContainerScreen. All state is static and tied to the listener in owner, and every
 * outgoing action is gated by current. A retired presentation leaves its menu, opening and
 * generation behind so that a late message for the same opening cannot bring it back.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockInventorySounds;
import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeBundleAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;
import net.draberia.viabedrock.protocol.model.InventoryOptions;

final class BedrockNativePlayerInventory {
	/**
	 * Listener whose INIT installed the receivers; checks compare against it so that events from
	 * an older connection are ignored.
	 */
	private static ClientPacketListener owner;
	private static AbstractContainerMenu menu;
	private static NativePlayerPresentation presentation;
	/**
	 * Last search string sent through query; it is replayed onto each new presentation so the
	 * filter survives a rebuild, and only clear resets it.
	 */
	private static String retainedQuery;
	/**
	 * Markers left by retire; accept uses them to drop messages for a presentation that was
	 * already retired.
	 */
	private static AbstractContainerMenu retiredMenu;
	private static long retiredOpening;
	private static long retiredGeneration;

	private BedrockNativePlayerInventory() {
	}

	static void register() {
		PayloadTypeRegistry.clientboundPlay().register(NativePlayerInventoryPayload.TYPE, NativePlayerInventoryPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(NativePlayerInventoryResultPayload.TYPE, NativePlayerInventoryResultPayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(NativeBundleResultPayload.TYPE, NativeBundleResultPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(NativePlayerInventoryActionPayload.TYPE, NativePlayerInventoryActionPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(NativePlayerInventoryActionPayload.AUTO_DESTROY_TYPE, NativePlayerInventoryActionPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(NativeBundleActionPayload.TYPE, NativeBundleActionPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(NativeBundleActionPayload.SELECTION_TYPE, NativeBundleActionPayload.SELECTION_CODEC);
		// Clearing first drops state left over from a previous connection; each receiver captures
		// this listener, so results arriving after a reconnect fail current and are ignored.
		ClientPlayConnectionEvents.INIT.register((listener, client) -> {
			clear();
			owner = listener;
			ClientPlayNetworking.registerReceiver(NativePlayerInventoryPayload.TYPE,
					(payload, context) -> client.execute(() -> accept(listener, payload.message())));
			ClientPlayNetworking.registerReceiver(NativePlayerInventoryResultPayload.TYPE,
					(payload, context) -> client.execute(() -> {
						// Queued actions are flushed only when the presentation reports true for
						// the result.
						if (current(listener, menu) && presentation != null && presentation.result(payload.result())) {
							presentation.flush(BedrockNativePlayerInventory::send);
						}
					}));
			ClientPlayNetworking.registerReceiver(NativeBundleResultPayload.TYPE,
					(payload, context) -> client.execute(() -> {
						if (current(listener, menu) && presentation != null
								&& presentation.result(payload.result(), BedrockInventorySounds::play)) {
							presentation.flush(BedrockNativePlayerInventory::send);
						}
					}));
		});
		// Only the owning listener clears, so a late disconnect from an older listener cannot wipe
		// the newer connection's state.
		ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
			if (owner == listener) {
				clear();
			}
		});
		ClientTickEvents.END_CLIENT_TICK.register(BedrockNativePlayerInventory::tick);
	}

	private static void clear() {
		if (presentation != null) presentation.retire();
		presentation = null;
		retainedQuery = null;
		menu = null;
		owner = null;
		retiredMenu = null;
		retiredOpening = retiredGeneration = 0L;
	}

	/**
	 * By operator precedence, the ternary condition is (presentation == null || workbench). In
	 * that case the player's open containerMenu must be expected. Otherwise expected must be the
	 * player's own inventoryMenu, and the opening tracked by BedrockPlayerInventory must equal the
	 * opening in the presentation's message.
	 */
	private static boolean current(ClientPacketListener listener, AbstractContainerMenu expected) {
		final Minecraft client = Minecraft.getInstance();
		return owner == listener && listener != null && client.getConnection() == listener
				&& listener.getConnection().isConnected() && client.player != null && expected != null
				&& menu == expected
				&& ClientPlayNetworking.canSend(NativePlayerInventoryActionPayload.TYPE)
				&& (presentation == null || presentation.state().workbench()
				? client.player.containerMenu == expected
				: expected == client.player.inventoryMenu
				&& BedrockPlayerInventory.opening(listener, expected) == presentation.message().opening());
	}

	/**
	 * Accepts only a message whose menu id matches and whose menu has 46 slots. A workbench
	 * message also needs a CraftingMenu shown by the screen. An inventory message needs a matching
	 * opening and a screen showing the menu or a creative screen. With no screen displayed, the
	 * screen held by a deferred opening is used.
	 */
	private static void accept(ClientPacketListener listener, NativePlayerInventoryMessage message) {
		if (!BedrockNativeContainers.enabled()) return;
		final Minecraft client = Minecraft.getInstance();
		if (owner != listener || client.getConnection() != listener || client.player == null) return;
		final Screen candidate = client.gui.screen() == null ? BedrockPlayerInventory.pendingScreen(listener) : client.gui.screen();
		if (!(candidate instanceof AbstractContainerScreen<?>)) return;
		final AbstractContainerMenu expected = message.state().workbench() ? client.player.containerMenu : client.player.inventoryMenu;
		if (message.menuId() != expected.containerId || expected.slots.size() != 46
				|| (message.state().workbench() && (!(expected instanceof CraftingMenu)
				|| ((AbstractContainerScreen<?>) candidate).getMenu() != expected))
				|| (!message.state().workbench() && (BedrockPlayerInventory.opening(listener, expected) != message.opening()
				|| (((AbstractContainerScreen<?>) candidate).getMenu() != expected
				&& !(candidate instanceof CreativeModeInventoryScreen))))) {
			return;
		}
		// Drops messages for a retired presentation. When the retired opening is 0 the generation
		// must also match: with retired opening 0 and generation 5, a message with opening 0 and
		// generation 5 is ignored, but one with generation 6 is accepted.
		if (expected == retiredMenu && message.opening() == retiredOpening
				&& (retiredOpening != 0L || message.generation() == retiredGeneration)) return;
		try {
			// Items are converted before any state changes, so a conversion that throws is logged
			// and leaves the current presentation as it was.
			final Map<Integer, ItemStack> previews = new java.util.HashMap<>();
			message.items().forEach((id, item) -> previews.put(id,
					BedrockCreativeCatalog.toNative(item, client.player.registryAccess())));
			final Map<Integer, ItemStack> craftingPreview = new java.util.HashMap<>();
			message.craftingPreview().forEach((slot, item) -> craftingPreview.put(slot,
					BedrockCreativeCatalog.toNative(item, client.player.registryAccess())));
			// A stored generation of 0 matches any incoming generation. An existing presentation
			// with opening 3 and generation 0 is updated by a message with opening 3 and
			// generation 7, while a stored generation of 2 would force a rebuild.
			if (menu != expected || presentation == null
					|| presentation.message().opening() != message.opening()
					|| (presentation.message().generation() != 0L
					&& presentation.message().generation() != message.generation())) {
				if (presentation != null) presentation.retire();
				menu = expected;
				presentation = new NativePlayerPresentation(message, previews, craftingPreview, System::nanoTime);
				if (retainedQuery != null) presentation.query(retainedQuery, BedrockNativePlayerInventory::send);
			} else presentation.update(message, previews, craftingPreview);
		} catch (final RuntimeException unsupported) {
			ViaFabricPlusBedrock.impl().logger().warn("Unsupported native player inventory presentation",
					unsupported);
		}
	}

	/**
	 * Runs each tick. It retires the presentation once it is no longer current or has expired, and
	 * does nothing while no container screen is shown or the shown native screen already presents
	 * it.
	 */
	private static void tick(Minecraft client) {
		if (!BedrockNativeContainers.enabled()) return;
		final NativePlayerPresentation active = presentation;
		if (active == null) return;
		if (!current(owner, menu) || active.expired()) {
			retire(active);
			return;
		}
		if (!(client.gui.screen() instanceof AbstractContainerScreen<?> displayed)
				|| displayed instanceof BedrockNativeContainerScreen nativeScreen && nativeScreen.presents(active)) {
			return;
		}
		// Unwraps a native screen to the vanilla screen it wraps, so the replacement is built on
		// the original.
		Object base = displayed instanceof BedrockNativeContainerScreen nativeView
				? nativeView.original() : displayed;
		// A creative screen does not show the inventory menu, so a plain InventoryScreen is built
		// instead and the player's containerMenu is pointed at menu before the check below.
		if (!active.state().workbench() && displayed instanceof CreativeModeInventoryScreen) {
			base = new InventoryScreen(client.player);
			client.player.containerMenu = menu;
		}
		if (((AbstractContainerScreen<?>) base).getMenu() != menu
				|| client.player.containerMenu != menu) return;
		// Captured so that the screen's liveness supplier checks the owner and menu from the
		// moment it was created, and turns false once another presentation replaces active.
		final AbstractContainerMenu expectedMenu = menu;
		final ClientPacketListener expectedOwner = owner;
		final BedrockNativeContainerScreen screen = new BedrockNativeContainerScreen(owner,
				(AbstractContainerScreen<?>) base, client.player.getInventory(),
				((AbstractContainerScreen<?>) base).getTitle(), active, false,
				active.message().revision(), System::nanoTime,
				() -> current(expectedOwner, expectedMenu) && presentation == active);
		// If layout or replacement throws, the presentation is retired and the failure is handed
		// to BedrockNativeContainers.
		try {
			screen.prepare(client.font, screen.nativeViewport().width(),
					screen.nativeViewport().height());
			BedrockNativeContainers.replace(screen);
		} catch (final RuntimeException unsupported) {
			retire(active);
			BedrockNativeContainers.failedPresentation(screen, unsupported);
		}
	}

	static boolean autoDestroyAvailable(ClientPacketListener listener, AbstractContainerMenu expected) {
		return current(listener, expected) && presentation != null
				&& ClientPlayNetworking.canSend(NativePlayerInventoryActionPayload.AUTO_DESTROY_TYPE);
	}

	/**
	 * Returns false when the state is not current, when there is no presentation, when
	 * AUTO_DESTROY lacks its channel, or when the presentation refuses to send. Slot actions carry
	 * an empty string and no options.
	 */
	static boolean action(ClientPacketListener listener, AbstractContainerMenu expected, int target,
						  NativePlayerInventoryAction.Kind kind) {
		return current(listener, expected) && presentation != null
				&& (kind != NativePlayerInventoryAction.Kind.AUTO_DESTROY
				|| ClientPlayNetworking.canSend(NativePlayerInventoryActionPayload.AUTO_DESTROY_TYPE))
				&& presentation.send(kind, target, "", null, BedrockNativePlayerInventory::send);
	}

	static boolean bundlesAvailable(ClientPacketListener listener, AbstractContainerMenu expected) {
		return current(listener, expected) && presentation != null
				&& ClientPlayNetworking.canSend(NativeBundleActionPayload.TYPE);
	}

	static boolean bundleSelectionAvailable(ClientPacketListener listener, AbstractContainerMenu expected) {
		return current(listener, expected) && presentation != null
				&& ClientPlayNetworking.canSend(NativeBundleActionPayload.SELECTION_TYPE);
	}

	static boolean bundle(ClientPacketListener listener, AbstractContainerMenu expected,
						  NativeInventorySourceState.Source source, NativeBundleAction.Kind kind,
						  int tooltipMode) {
		return bundle(listener, expected, source, kind, tooltipMode, -1);
	}

	/**
	 * A selectedCell of 0 or more needs the selection channel; the shorter overload passes -1,
	 * which uses the plain bundle channel. Either availability check ensures presentation is
	 * non-null before it is dereferenced.
	 */
	static boolean bundle(ClientPacketListener listener, AbstractContainerMenu expected,
						  NativeInventorySourceState.Source source, NativeBundleAction.Kind kind,
						  int tooltipMode, int selectedCell) {
		return (selectedCell >= 0 ? bundleSelectionAvailable(listener, expected)
			: bundlesAvailable(listener, expected)) && presentation.bundle(source.collection(), source.index(),
			kind, tooltipMode, selectedCell, action -> ClientPlayNetworking.send(
				new NativeBundleActionPayload(action)));
	}

	static boolean preferences(ClientPacketListener listener, AbstractContainerMenu expected,
							   InventoryOptions options) {
		return current(listener, expected) && presentation != null && presentation.send(
				NativePlayerInventoryAction.Kind.PREFERENCES, -1, "", options, BedrockNativePlayerInventory::send);
	}

	/**
	 * The query is remembered only when it is actually sent, so calls made while the state is not
	 * current change nothing.
	 */
	static void query(ClientPacketListener listener, AbstractContainerMenu expected, String value) {
		if (current(listener, expected) && presentation != null) {
			retainedQuery = value;
			presentation.query(value, BedrockNativePlayerInventory::send);
		}
	}

	/**
	 * Always retires the candidate, but records the retired markers and drops the reference only
	 * when it is the active presentation.
	 */
	static void retire(NativePlayerPresentation candidate) {
		candidate.retire();
		if (presentation == candidate) {
			retiredMenu = menu;
			retiredOpening = candidate.message().opening();
			retiredGeneration = candidate.message().generation();
			presentation = null;
		}
	}

	private static void send(NativePlayerInventoryAction action) {
		ClientPlayNetworking.send(new NativePlayerInventoryActionPayload(action));
	}
}
