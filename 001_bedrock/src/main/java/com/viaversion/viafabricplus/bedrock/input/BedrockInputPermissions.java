/*
 * Keeps one static PlayerInputPermissions for the current connection. On each connection INIT,
 * register resets the locks and installs a receiver that accepts new locks only for that same
 * connection and only while it targets Bedrock. DISCONNECT resets them again. Readers go through
 * current, which lets a physical replay substitute the locks of the frame it replays.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;

/**
 * Whether the client plays on a Bedrock server, and the input locks that server set.
 */
public final class BedrockInputPermissions {

    /**
     * The locks of the current connection; no lock until the server sends some.
     */
    private static PlayerInputPermissions permissions = PlayerInputPermissions.NONE;

    private BedrockInputPermissions() {
    }

    public static void register() {
        PayloadTypeRegistry.clientboundPlay().register(InputPermissionsPayload.TYPE, InputPermissionsPayload.CODEC);
        // The receiver also announces the channel, which lets the translator send the locks.
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Resetting on every new connection keeps locks from an earlier server from carrying
            // over.
            permissions = PlayerInputPermissions.NONE;
            ClientPlayNetworking.registerReceiver(InputPermissionsPayload.TYPE, (payload, context) -> {
                // The identity check drops payloads that arrive while a connection other than the
                // one this receiver was installed for is current.
                if (context.client().getConnection() == listener && isBedrockConnection()) {
                    permissions = payload.permissions();
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> {
            // A disconnect from an older connection, after a newer one has become current, leaves
            // the newer connection's locks in place.
            if (client.getConnection() == null || client.getConnection() == listener) {
                permissions = PlayerInputPermissions.NONE;
            }
        });
    }

    /**
     * True while the host connects through the Bedrock protocol.
     */
    public static boolean isBedrockConnection() {
        // Only BEDROCK_LATEST counts as Bedrock; any other target version makes this false.
        return BedrockProtocolVersion.BEDROCK_LATEST.equals(ViaFabricPlus.api().targetVersion());
    }

    /**
     * The live locks, or during replay the locks of the frame being replayed.
     */
    public static PlayerInputPermissions current() {
        return PhysicalReplayContext.permissions(permissions);
    }
}
