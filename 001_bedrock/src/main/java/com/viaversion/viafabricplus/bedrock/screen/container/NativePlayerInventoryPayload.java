/*
 * Wraps a NativePlayerInventoryMessage as a custom payload under one fixed type id; the codec
 * writes and reads only the message through NativePlayerInventoryMessage.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativePlayerInventoryMessage;

/** Custom payload carrying a native player inventory message. */
public record NativePlayerInventoryPayload(NativePlayerInventoryMessage message)
    implements CustomPacketPayload {
    public static final Type<NativePlayerInventoryPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:native_player_inventory_inputs_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativePlayerInventoryPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativePlayerInventoryMessage.TYPE.write(buffer, payload.message),
            buffer -> new NativePlayerInventoryPayload(NativePlayerInventoryMessage.TYPE.read(buffer)));

    @Override
    public Type<NativePlayerInventoryPayload> type() {
        // Every instance reports this same id, whatever its message holds.
        return TYPE;
    }

}
