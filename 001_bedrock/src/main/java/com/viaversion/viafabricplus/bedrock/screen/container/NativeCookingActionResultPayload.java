/*
 * Carries a NativeCookingActionResult as a custom packet payload on the channel that model names.
 * Both codec directions delegate to NativeCookingActionResult.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingActionResult;

/**
 * Whether the translator took a recipe press. The body is exactly what NativeCookingActionResult.TYPE writes.
 */
public record NativeCookingActionResultPayload(NativeCookingActionResult result) implements CustomPacketPayload {
    public static final String CHANNEL = NativeCookingActionResult.CHANNEL;
    public static final Type<NativeCookingActionResultPayload> TYPE = new Type<>(Identifier.parse(CHANNEL));
    /**
     * Nothing is written besides the result body, so any framing or versioning has to live in
     * NativeCookingActionResult.TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingActionResultPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingActionResult.TYPE.write(buffer, payload.result),
        buffer -> new NativeCookingActionResultPayload(NativeCookingActionResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingActionResultPayload> type() {
        return TYPE;
    }
}
