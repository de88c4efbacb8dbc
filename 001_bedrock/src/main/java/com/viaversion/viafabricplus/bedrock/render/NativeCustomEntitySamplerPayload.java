/*
 * Wraps a NativeCustomEntityMessage as a custom packet payload on the custom_entity_v2 channel,
 * encoded through the message's SAMPLER_TYPE codec.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCustomEntityMessage;

public record NativeCustomEntitySamplerPayload(NativeCustomEntityMessage message) implements CustomPacketPayload {
    public static final Type<NativeCustomEntitySamplerPayload> TYPE = new Type<>(Identifier.parse("viabedrock:custom_entity_v2"));
    /**
     * Reads and writes go through SAMPLER_TYPE in both directions, so any change to the payload
     * bytes has to be made in that codec rather than in this record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCustomEntitySamplerPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCustomEntityMessage.SAMPLER_TYPE.write(buffer, payload.message),
        buffer -> new NativeCustomEntitySamplerPayload(NativeCustomEntityMessage.SAMPLER_TYPE.read(buffer))
    );

    @Override
    public Type<NativeCustomEntitySamplerPayload> type() {
        return TYPE;
    }
}
