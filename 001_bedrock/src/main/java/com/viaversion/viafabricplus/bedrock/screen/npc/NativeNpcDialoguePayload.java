/*
 * Wraps a native NPC dialogue message as a clientbound custom payload on its own channel
 * identifier. The codec delegates both directions to the message type's write and read, and
 * BedrockNativeNpcs routes the payload to accept with the editor flag off.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;

public record NativeNpcDialoguePayload(NativeNpcDialogueMessage message) implements CustomPacketPayload {
    public static final Type<NativeNpcDialoguePayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_npc_dialogue_inputs_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNpcDialoguePayload> CODEC = CustomPacketPayload.codec((payload, buffer) -> NativeNpcDialogueMessage.TYPE.write(buffer, payload.message), buffer -> new NativeNpcDialoguePayload(NativeNpcDialogueMessage.TYPE.read(buffer)));

    @Override
    public Type<NativeNpcDialoguePayload> type() {
        return TYPE;
    }
}
