/*
 * Wraps an `EmoteAction.Policy` as a custom packet payload on the `viabedrock:emote_policy_v1`
 * channel. The policy type's own serializer defines the bytes.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.EmoteAction;

/// Carries the emote privacy/blacklist policy.
public record NativeEmotePolicyPayload(EmoteAction.Policy policy) implements CustomPacketPayload {
    /**
     * Incoming payloads reach this codec only under this exact identifier, so the sender must use
     * the same string.
     */
    public static final Type<NativeEmotePolicyPayload> TYPE = new Type<>(Identifier.parse("viabedrock:emote_policy_v1"));
    /**
     * Delegates fully to `EmoteAction.Policy.TYPE` in both directions, adding no framing.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeEmotePolicyPayload> CODEC = CustomPacketPayload.codec(
        (packet, buffer) -> EmoteAction.Policy.TYPE.write(buffer, packet.policy),
        buffer -> new NativeEmotePolicyPayload(EmoteAction.Policy.TYPE.read(buffer))
    );

    @Override
    public Type<NativeEmotePolicyPayload> type() {
        return TYPE;
    }
}
