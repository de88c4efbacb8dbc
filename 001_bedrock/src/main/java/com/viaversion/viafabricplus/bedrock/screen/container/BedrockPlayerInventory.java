/*
 * Tracks whether the player inventory screen is open for the current connection and negotiates its
 * opening with the server through the shared lifecycle SCREENS. While a request is pending or the
 * deferred channel is available, admit can hold an inventory screen back and send a request. That
 * screen is shown later by ready, once a ready payload carries the matching opening. Each client
 * tick re-evaluates the request capability, closes any screen the lifecycle returns, and reports
 * the displayed screen through installed. Close payloads close a returned screen only while it is
 * still the one displayed.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;
import com.viaversion.viaversion.api.type.Types;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;
import net.draberia.viabedrock.protocol.BedrockProtocol;
import net.draberia.viabedrock.protocol.ServerboundBedrockPackets;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.InteractPacketPayload_Action;
import net.draberia.viabedrock.protocol.storage.EntityTracker;
import net.draberia.viabedrock.protocol.storage.PlayerInventoryScreenTracker;
import net.draberia.viabedrock.protocol.types.BedrockTypes;

/** Coordinates opening and closing the player inventory screen with the server for the current connection. */
final class BedrockPlayerInventory {
	/**
	 * Every call passes the current listener as the owner.
	 */
	private static final PlayerInventoryScreenLifecycle<ClientPacketListener, Screen, AbstractContainerMenu> SCREENS =
			new PlayerInventoryScreenLifecycle<>();
	/**
	 * True only while ready shows a released screen, so an installed call made during that
	 * setScreen reports it as admitted, just as when BedrockNativeContainers is replacing the
	 * menu.
	 */
	private static boolean admitting;

	private BedrockPlayerInventory() {
	}

	static void register() {
		PayloadTypeRegistry.clientboundPlay().register(PlayerInventoryScreenClosePayload.TYPE, PlayerInventoryScreenClosePayload.CODEC);
		PayloadTypeRegistry.clientboundPlay().register(PlayerInventoryScreenReadyPayload.TYPE, PlayerInventoryScreenReadyPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(PlayerInventoryScreenRequestPayload.TYPE, PlayerInventoryScreenRequestPayload.CODEC);
		PayloadTypeRegistry.serverboundPlay().register(PlayerInventoryScreenRequestPayload.DEFERRED_TYPE, PlayerInventoryScreenRequestPayload.DEFERRED_CODEC);
		ClientPlayConnectionEvents.INIT.register((owner, client) -> {
			SCREENS.begin(owner);
			ClientPlayNetworking.registerReceiver(PlayerInventoryScreenClosePayload.TYPE,
					(payload, context) -> client.execute(() -> closeInstalled(owner,
							SCREENS.close(owner, payload.close().opening()))));
			ClientPlayNetworking.registerReceiver(PlayerInventoryScreenReadyPayload.TYPE,
					(payload, context) -> client.execute(() -> ready(owner, payload.ready().opening())));
		});
		ClientPlayConnectionEvents.DISCONNECT.register((owner, client) -> SCREENS.clear(owner));
		// The capability is checked against the deferred channel while a request is pending, and
		// against the plain channel otherwise.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			final ClientPacketListener owner = client.getConnection();
			closeInstalled(owner, SCREENS.capability(owner, SCREENS.pending(owner)
					? deferredAvailable() : available()));
			installed();
		});
	}

	static void installed() {
		final Minecraft client = Minecraft.getInstance();
		final ClientPacketListener owner = client.getConnection();
		if (owner == null || client.player == null) return;
		final Screen displayed = client.gui.screen();
		final InventoryMenu menu = client.player.inventoryMenu;
		// While a request is pending, nothing is shown and an opening is tracked, no report is
		// made, so the pending request stays in place.
		if (displayed == null && SCREENS.pending(owner) && SCREENS.opening(owner, menu) != 0L) return;
		// Counts as the player inventory when the container shows the inventory menu and that menu
		// is open, or when a creative screen's menu is the open one.
		final boolean playerInventory =
				displayed instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>
						container
						&& (container.getMenu() == menu && client.player.containerMenu == menu
								|| displayed instanceof net.minecraft.client.gui.screens.inventory
								.CreativeModeInventoryScreen
								&& client.player.containerMenu == container.getMenu());
		SCREENS.installed(owner, playerInventory ? displayed : null,
				playerInventory ? menu : null, playerInventory && (admitting
						|| BedrockNativeContainers.replacing(menu)),
				available(), BedrockPlayerInventory::send, BedrockPlayerInventory::legacyOpen);
	}

	/**
	 * Returns false to hold the screen back until the server answers. With no connection or player
	 * the screen is always let through.
	 */
	static boolean admit(final Screen screen) {
		final Minecraft client = Minecraft.getInstance();
		final ClientPacketListener owner = client.getConnection();
		if (owner == null || client.player == null) return true;
		final InventoryMenu menu = client.player.inventoryMenu;
		final boolean playerInventory =
				screen instanceof net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?> container
						&& (container.getMenu() == menu || screen instanceof net.minecraft.client.gui
						.screens.inventory.CreativeModeInventoryScreen);
		// While a request is pending, another inventory screen re-requests; any other screen
		// reports that nothing is installed, with a no-op opener.
		if (SCREENS.pending(owner)) {
			if (playerInventory) {
				SCREENS.request(owner, screen, menu, BedrockPlayerInventory::send);
				return false;
			}
			SCREENS.installed(owner, null, null, false, available(),
					BedrockPlayerInventory::send, () -> {
					});
		}
		// A new deferred request starts only when nothing is displayed, no opening is tracked and
		// the menu is not being replaced natively.
		if (playerInventory && client.gui.screen() == null && deferredAvailable()
				&& SCREENS.opening(owner, menu) == 0L && !BedrockNativeContainers.replacing(menu)) {
			SCREENS.request(owner, screen, menu, BedrockPlayerInventory::send);
			return false;
		}
		return true;
	}

	static Screen pendingScreen(final ClientPacketListener owner) {
		return SCREENS.pendingScreen(owner);
	}

	/**
	 * Shows the held screen only if nothing else is displayed and the opening still matches; a
	 * null from SCREENS.ready means there is nothing to show.
	 */
	static void ready(final ClientPacketListener owner, final long opening) {
		final Minecraft client = Minecraft.getInstance();
		if (client.getConnection() != owner || client.player == null || client.gui.screen() != null
				|| SCREENS.opening(owner, client.player.inventoryMenu) != opening) return;
		final Screen screen = SCREENS.ready(owner, opening);
		if (screen == null) return;
		admitting = true;
		// The finally block resets admitting even if setScreen throws, so later installed calls
		// are not marked as admitted.
		try {
			client.gui.setScreen(screen);
		} finally {
			admitting = false;
		}
	}

	/**
	 * Each request also carries whether the deferred channel is available.
	 */
	private static void send(final PlayerInventoryScreenRequest request) {
		ClientPlayNetworking.send(new PlayerInventoryScreenRequestPayload(request, deferredAvailable()));
	}

	static long opening(final ClientPacketListener owner, final AbstractContainerMenu menu) {
		return SCREENS.opening(owner, menu);
	}

	private static boolean available() {
		return ClientPlayNetworking.canSend(PlayerInventoryScreenRequestPayload.TYPE);
	}

	private static boolean deferredAvailable() {
		return ClientPlayNetworking.canSend(PlayerInventoryScreenRequestPayload.DEFERRED_TYPE);
	}

	/**
	 * A null screen, a changed connection or a different displayed screen leaves everything open.
	 */
	private static void closeInstalled(final ClientPacketListener owner, final Screen screen) {
		final Minecraft client = Minecraft.getInstance();
		if (screen != null && client.getConnection() == owner && client.player != null
				&& client.gui.screen() == screen) client.player.closeContainer();
	}

	/**
	 * Sends a Bedrock interact packet to open the inventory. This only happens for the latest
	 * Bedrock target, with an entity tracker present, and when the screen tracker does not own
	 * closing. The packet holds the OpenInventory action, the client player's runtime id and no
	 * position.
	 */
	private static void legacyOpen() {
		if (!ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) return;
		final UserConnection user = ViaFabricPlus.api().userConnection();
		if (user == null || user.get(EntityTracker.class) == null) return;
		final PlayerInventoryScreenTracker screens = user.get(PlayerInventoryScreenTracker.class);
		if (screens != null && screens.ownsClose()) return;
		final PacketWrapper packet = PacketWrapper.create(ServerboundBedrockPackets.INTERACT, user);
		packet.write(Types.UNSIGNED_BYTE,
				(short) InteractPacketPayload_Action.OpenInventory.getValue());
		packet.write(BedrockTypes.UNSIGNED_VAR_LONG,
				user.get(EntityTracker.class).getClientPlayer().runtimeId());
		packet.write(BedrockTypes.OPTIONAL_POSITION_3F, null);
		packet.sendToServer(BedrockProtocol.class);
	}
}
