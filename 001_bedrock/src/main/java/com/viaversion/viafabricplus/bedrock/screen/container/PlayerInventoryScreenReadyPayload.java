/*
 * Wraps a `PlayerInventoryScreenReady` as a custom payload under one fixed id. Its codec hands
 * reading and writing to the model's own `TYPE`.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenReady;

public record PlayerInventoryScreenReadyPayload(PlayerInventoryScreenReady ready) implements CustomPacketPayload {
    public static final Type<PlayerInventoryScreenReadyPayload> TYPE = new Type<>(
        Identifier.parse("viabedrock:player_inventory_screen_ready_v1"));
    /**
     * Nothing beyond the wrapped model is written, so the wire format is exactly that of
     * `PlayerInventoryScreenReady.TYPE`.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenReadyPayload> CODEC = CustomPacketPayload.codec(
        (value, output) -> PlayerInventoryScreenReady.TYPE.write(output, value.ready),
        input -> new PlayerInventoryScreenReadyPayload(PlayerInventoryScreenReady.TYPE.read(input))
    );

    @Override
    public Type<PlayerInventoryScreenReadyPayload> type() {
        return TYPE;
    }
}
