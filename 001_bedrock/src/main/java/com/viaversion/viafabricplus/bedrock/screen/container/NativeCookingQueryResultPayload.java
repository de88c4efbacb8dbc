/*
 * Wraps a NativeCookingQueryResult as a custom payload carrying the outcome of one search
 * replacement.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingQueryResult;

/// Server proof that one search replacement was accepted or rejected.
public record NativeCookingQueryResultPayload(NativeCookingQueryResult result)
    implements CustomPacketPayload {
    /**
     * Type keyed by this identifier, which names the payload on the wire.
     */
    public static final Type<NativeCookingQueryResultPayload> TYPE = new Type<>(Identifier.parse(
        "viabedrock:native_cooking_query_result_v1"
    ));

    /**
     * Encoding and decoding both delegate to NativeCookingQueryResult.TYPE, so the payload adds no
     * framing of its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingQueryResultPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativeCookingQueryResult.TYPE.write(buffer, payload.result),
            buffer -> new NativeCookingQueryResultPayload(NativeCookingQueryResult.TYPE.read(buffer))
        );

    @Override
    public Type<NativeCookingQueryResultPayload> type() {
        return TYPE;
    }
}
