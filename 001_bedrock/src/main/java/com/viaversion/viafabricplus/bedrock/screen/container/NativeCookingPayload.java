/*
 * Wraps one NativeCookingMessage as a custom packet payload on the
 * viabedrock:native_cooking_inputs_v1 channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingMessage;

public record NativeCookingPayload(NativeCookingMessage message) implements CustomPacketPayload {
    public static final Type<NativeCookingPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_cooking_inputs_v1"));
    /**
     * Encoding and decoding both delegate to NativeCookingMessage.TYPE, so the payload's format is
     * exactly the message's own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingPayload> CODEC = CustomPacketPayload.codec(
            (message, out) -> NativeCookingMessage.TYPE.write(out, message.message),
            buffer -> new NativeCookingPayload(NativeCookingMessage.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingPayload> type() {
        return TYPE;
    }
}
