/*
 * Closes a native UI screen that asks to close when the player is hurt, based on hurt events sent
 * by the server. Events are bound to a connection and to the player's actor lifetime, and
 * synchronize clears the shared STATE whenever either changes, so events from an older connection
 * or an earlier life never carry over. Events are applied on the client thread, and tick runs at
 * the start of every client tick.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorState;

import java.util.Objects;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.Connection;
import net.draberia.viabedrock.api.model.NativeUiHurtEvent;
import net.draberia.viabedrock.api.model.NativeUiHurtState;

import org.jspecify.annotations.Nullable;

public final class BedrockNativeUiHurt {
    private static final NativeUiHurtState STATE = new NativeUiHurtState();
    /**
     * Together with lifetime, this names the session that STATE belongs to; both are null when
     * there is no live session.
     */
    private static @Nullable Connection owner;
    private static @Nullable UUID lifetime;

    private BedrockNativeUiHurt() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(NativeUiHurtPayload.TYPE, NativeUiHurtPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> ClientPlayNetworking.registerReceiver(
            NativeUiHurtPayload.TYPE, (payload, context) -> client.execute(
                () -> apply(listener.getConnection(), payload.event(), client))));
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // Only the owning connection's disconnect resets the state; a disconnect of any other
            // connection leaves it untouched.
            if (listener.getConnection() == owner) {
                STATE.clear();
                owner = null;
                lifetime = null;
            }
        });
        ClientTickEvents.START_CLIENT_TICK.register(BedrockNativeUiHurt::tick);
    }

    private static void synchronize(final Minecraft client) {
        final ClientPacketListener listener = client.getConnection();
        // current stays null unless a listener, level and player all exist and the connection is
        // open.
        final Connection current = listener == null || client.level == null || client.player == null
            || !listener.getConnection().isConnected() ? null : listener.getConnection();
        final UUID currentLifetime = current == null ? null : BedrockActorState.lifetime(client.player.getUUID());
        // Any change of connection or lifetime, including a change to null, clears STATE.
        if (current != owner || !Objects.equals(currentLifetime, lifetime)) {
            STATE.clear();
            owner = current;
            lifetime = currentLifetime;
        }
    }

    static void apply(final Connection expected, final NativeUiHurtEvent event, final Minecraft client) {
        synchronize(client);
        // An event counts only if it came on the owner connection and carries the current
        // lifetime.
        if (expected == owner && event.lifetime().equals(lifetime)) STATE.accept(event);
    }

    static void tick(final Minecraft client) {
        synchronize(client);
        if (owner == null || lifetime == null) return;
        final Screen screen = client.gui.screen();
        // The policy is true only for a NativeUiScreen that asks to close on hurt.
        final boolean policy = screen instanceof NativeUiScreen nativeScreen && nativeScreen.closeOnPlayerHurt();
        // The screen is checked again, so onClose runs only if the same screen is still open.
        if (STATE.tick(policy) && client.gui.screen() == screen) screen.onClose();
    }
}
