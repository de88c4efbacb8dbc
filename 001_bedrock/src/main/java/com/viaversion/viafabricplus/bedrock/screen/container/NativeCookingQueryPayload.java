/*
 * Wraps a NativeCookingQuery as a custom payload carrying a search replacement for an open cooking
 * view.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingQuery;

/// Serverbound search replacement for an open native cooking view.
public record NativeCookingQueryPayload(NativeCookingQuery query)
    implements CustomPacketPayload {
    /**
     * Type keyed by this identifier, which names the payload on the wire.
     */
    public static final Type<NativeCookingQueryPayload> TYPE = new Type<>(Identifier.parse(
        "viabedrock:native_cooking_query_v1"
    ));

    /**
     * Encoding and decoding both delegate to NativeCookingQuery.TYPE, so the payload's format is
     * exactly that model's format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingQueryPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativeCookingQuery.TYPE.write(buffer, payload.query),
            buffer -> new NativeCookingQueryPayload(NativeCookingQuery.TYPE.read(buffer))
        );

    @Override
    public Type<NativeCookingQueryPayload> type() {
        return TYPE;
    }
}
