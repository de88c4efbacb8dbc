/*
 * Carries a native NPC editor message as a custom payload. It uses the same message codec as the
 * dialogue payload and differs only in its channel identifier, so BedrockNativeNpcs handles
 * everything arriving here as an editor request.
 */
package com.viaversion.viafabricplus.bedrock.screen.npc;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeNpcDialogueMessage;

public record NativeNpcEditorPayload(NativeNpcDialogueMessage message) implements CustomPacketPayload {
    public static final Type<NativeNpcEditorPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_npc_editor_inputs_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeNpcEditorPayload> CODEC = CustomPacketPayload.codec((payload, buffer) -> NativeNpcDialogueMessage.TYPE.write(buffer, payload.message), buffer -> new NativeNpcEditorPayload(NativeNpcDialogueMessage.TYPE.read(buffer)));

    @Override
    public Type<NativeNpcEditorPayload> type() {
        return TYPE;
    }
}
