/*
 * Wraps a single `EmoteAction` as a custom packet payload on the `viabedrock:emote_action_v1`
 * channel. Encoding and decoding are delegated to the action's own type serializer.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.EmoteAction;

/// Carries one emote action.
public record NativeEmoteActionPayload(EmoteAction action) implements CustomPacketPayload {
    /**
     * Incoming payloads are matched to this codec by this identifier, so both ends must agree on
     * it.
     */
    public static final Type<NativeEmoteActionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:emote_action_v1"));
    /**
     * No extra framing is written; the byte layout is exactly `EmoteAction.TYPE`'s.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeEmoteActionPayload> CODEC = CustomPacketPayload.codec(
        (packet, buffer) -> EmoteAction.TYPE.write(buffer, packet.action),
        buffer -> new NativeEmoteActionPayload(EmoteAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeEmoteActionPayload> type() {
        return TYPE;
    }
}
