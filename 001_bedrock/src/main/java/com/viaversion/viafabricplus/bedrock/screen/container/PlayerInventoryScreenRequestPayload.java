/*
 * Wraps a `PlayerInventoryScreenRequest` as a custom payload that travels on one of two channel
 * ids. The `deferred` flag picks the channel and is never written itself; which codec decodes a
 * payload restores the flag.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenRequest;

public record PlayerInventoryScreenRequestPayload(PlayerInventoryScreenRequest request, boolean deferred)
    implements CustomPacketPayload {
    public static final Type<PlayerInventoryScreenRequestPayload> TYPE = new Type<>(
        Identifier.parse("viabedrock:player_inventory_screen_request_v1"));
    public static final Type<PlayerInventoryScreenRequestPayload> DEFERRED_TYPE = new Type<>(
        Identifier.parse("viabedrock:player_inventory_screen_request_ack_v1"));
    /**
     * Decodes with `deferred` false, so a payload read on this channel re-encodes under `TYPE`.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenRequestPayload> CODEC = CustomPacketPayload.codec(
        (value, output) -> PlayerInventoryScreenRequest.TYPE.write(output, value.request),
        input -> new PlayerInventoryScreenRequestPayload(PlayerInventoryScreenRequest.TYPE.read(input))
    );
    /**
     * Same bytes as `CODEC`, but decoded payloads get `deferred` true, so `type()` reports
     * `DEFERRED_TYPE`.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenRequestPayload> DEFERRED_CODEC = CustomPacketPayload.codec(
        (value, output) -> PlayerInventoryScreenRequest.TYPE.write(output, value.request),
        input -> new PlayerInventoryScreenRequestPayload(PlayerInventoryScreenRequest.TYPE.read(input), true)
    );

    /**
     * Requests built without a flag go on the plain request channel.
     */
    public PlayerInventoryScreenRequestPayload(final PlayerInventoryScreenRequest request) {
        this(request, false);
    }

    @Override
    public Type<PlayerInventoryScreenRequestPayload> type() {
        return this.deferred() ? DEFERRED_TYPE : TYPE;
    }
}
