/*
 * Wraps a NativePlayerInventoryResult as a custom payload under one fixed type id; the codec
 * writes and reads only the result through NativePlayerInventoryResult.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativePlayerInventoryResult;

/** Custom payload carrying a native player inventory result. */
public record NativePlayerInventoryResultPayload(NativePlayerInventoryResult result)
    implements CustomPacketPayload {
    public static final Type<NativePlayerInventoryResultPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:native_player_result"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativePlayerInventoryResultPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativePlayerInventoryResult.TYPE.write(buffer, payload.result),
            buffer -> new NativePlayerInventoryResultPayload(NativePlayerInventoryResult.TYPE.read(buffer)));

    @Override
    public Type<NativePlayerInventoryResultPayload> type() {
        // Every instance reports this same id, whatever its result holds.
        return TYPE;
    }

}
