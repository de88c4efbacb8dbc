/*
 * Keeps one process-wide NativeBlockView of Bedrock block identities received over a custom play
 * payload. register installs the payload type, then for each connection clears the view and
 * listens for identifier messages; a disconnect clears the view again. geometry answers lookups
 * only for the level the client currently holds.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.draberia.viabedrock.api.model.NativeBlockGeometry;
import net.draberia.viabedrock.api.model.NativeBlockIdentifiers;
import net.draberia.viabedrock.api.model.NativeBlockView;

/**
 * The Bedrock block identities of the current world, as the translator sends them.
 */
public final class BedrockNativeBlocks {
    private static final NativeBlockView VIEW = new NativeBlockView();

    private BedrockNativeBlocks() {
    }

    public static void register() {
        // The payload type is registered here, before any connection starts, so the INIT handlers
        // can attach receivers for it.
        PayloadTypeRegistry.clientboundPlay().register(NativeBlockIdentifiersPayload.TYPE, NativeBlockIdentifiersPayload.CODEC);
        ClientPlayConnectionEvents.INIT.register((listener, client) -> {
            // Clearing at INIT drops the identities of a previous connection before the new one
            // sends any.
            VIEW.clear();
            ClientPlayNetworking.registerReceiver(NativeBlockIdentifiersPayload.TYPE, (payload, context) -> {
                // Messages are applied only while this listener is still the client's active
                // connection, so a replaced connection cannot write into the view.
                if (client.getConnection() == listener) VIEW.accept(payload.message());
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((listener, client) -> VIEW.clear());
    }

    /**
     * @return the native shape of the block at a position of the client's level, or null
     */
    public static NativeBlockGeometry geometry(final BlockGetter level, final BlockPos pos) {
        // Compared by identity: only the client's current level matches the view's data, and any
        // other BlockGetter gets null.
        if (level != Minecraft.getInstance().level) return null;
        final NativeBlockIdentifiers.Name state = VIEW.state(pos.getX(), pos.getY(), pos.getZ(), 0);
        return state == null ? null : state.geometry();
    }
}
