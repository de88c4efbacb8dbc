/*
 * Carries one FogState as a custom play payload under the viabedrock:fog type, delegating its wire
 * format entirely to FogState.TYPE. BedrockFog registers TYPE and CODEC and hands each received
 * state to its session.
 */
package com.viaversion.viafabricplus.bedrock.render.fog;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.FogState;

/// @see net.minecraft.network.protocol.common.custom.CustomPacketPayload
public record FogPayload(FogState state) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<FogPayload> TYPE =
        new CustomPacketPayload.Type<>(Identifier.parse("viabedrock:fog"));
    /**
     * Only the state is written and read, so the bytes on the wire are exactly what FogState.TYPE
     * defines.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FogPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> FogState.TYPE.write(buffer, payload.state),
        buffer -> new FogPayload(FogState.TYPE.read(buffer))
    );

    @Override
    public CustomPacketPayload.Type<FogPayload> type() {
        return TYPE;
    }
}
