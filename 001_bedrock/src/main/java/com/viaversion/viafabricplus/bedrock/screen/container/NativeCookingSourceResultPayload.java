/*
 * Carries one NativeCookingSourceResult as a custom packet payload under its own versioned
 * identifier. The codec passes the buffer straight to the result's TYPE in both directions, so
 * this record adds no fields or framing of its own to the wire.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingSourceResult;

public record NativeCookingSourceResultPayload(NativeCookingSourceResult result) implements CustomPacketPayload {
    public static final Type<NativeCookingSourceResultPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_cooking_source_result_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingSourceResultPayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buffer) -> NativeCookingSourceResult.TYPE.write(buffer, payload.result),
                    buffer -> new NativeCookingSourceResultPayload(NativeCookingSourceResult.TYPE.read(buffer)));

    @Override
    public Type<NativeCookingSourceResultPayload> type() {
        return TYPE;
    }
}
