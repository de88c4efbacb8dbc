/*
 * Wraps a NativeFormMessage as a custom packet payload so the client play channel can register and
 * decode it, with all byte handling left to the message type.
 */
package com.viaversion.viafabricplus.bedrock.screen.form;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeFormMessage;

public record NativeFormPayload(NativeFormMessage message) implements CustomPacketPayload {
    /**
     * This one shared type is used both for payload registration and for the receiver lookup in
     * BedrockNativeForms.
     */
    public static final Type<NativeFormPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_form_inputs_v1"));
    /**
     * Both directions delegate to the message type's own writer and reader, so the payload adds no
     * framing of its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeFormPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativeFormMessage.TYPE.write(buffer, payload.message),
            buffer -> new NativeFormPayload(NativeFormMessage.TYPE.read(buffer))
        );

    @Override
    public Type<NativeFormPayload> type() {
        return TYPE;
    }
}
