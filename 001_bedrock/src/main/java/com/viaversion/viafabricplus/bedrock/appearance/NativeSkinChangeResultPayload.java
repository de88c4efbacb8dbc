/*
 * Wraps a `NativeSkinChange.Result` as a custom packet payload on its own
 * `viabedrock:skin_change_result_v1` channel. The result type's serializer handles the bytes.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeSkinChange;

/// Carries the result of a `viabedrock:skin_change_v1` request.
public record NativeSkinChangeResultPayload(NativeSkinChange.Result result) implements CustomPacketPayload {
    /**
     * This channel is kept separate from the request channel, so request and result payloads are
     * routed to different codecs.
     */
    public static final Type<NativeSkinChangeResultPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:skin_change_result_v1"));

    /**
     * No framing is added; `NativeSkinChange.Result.TYPE` reads and writes the entire payload.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkinChangeResultPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativeSkinChange.Result.TYPE.write(buffer, payload.result),
            buffer -> new NativeSkinChangeResultPayload(NativeSkinChange.Result.TYPE.read(buffer))
        );

    @Override
    public Type<NativeSkinChangeResultPayload> type() {
        return TYPE;
    }
}
