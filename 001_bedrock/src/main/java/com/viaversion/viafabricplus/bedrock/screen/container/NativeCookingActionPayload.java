/*
 * Carries a NativeCookingAction as a custom packet payload on the channel that model names.
 * Encoding and decoding both go straight through NativeCookingAction.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingAction;

/**
 * A recipe press, sent to the translator. The body is exactly what NativeCookingAction.TYPE writes.
 */
public record NativeCookingActionPayload(NativeCookingAction action) implements CustomPacketPayload {
    public static final String CHANNEL = NativeCookingAction.CHANNEL;
    public static final Type<NativeCookingActionPayload> TYPE = new Type<>(Identifier.parse(CHANNEL));
    /**
     * The codec writes and reads only the action body, so the wire format changes exactly when
     * NativeCookingAction.TYPE changes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingActionPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingAction.TYPE.write(buffer, payload.action),
        buffer -> new NativeCookingActionPayload(NativeCookingAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingActionPayload> type() {
        return TYPE;
    }
}
