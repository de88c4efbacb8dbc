/*
 * Carries a NativeCookingProgress as a custom packet payload on the channel that model names. Both
 * codec directions delegate to NativeCookingProgress.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingProgress;

/**
 * Cooking progress of the open furnace. The body is exactly what NativeCookingProgress.TYPE writes.
 */
public record NativeCookingProgressPayload(NativeCookingProgress progress) implements CustomPacketPayload {
    public static final String CHANNEL = NativeCookingProgress.CHANNEL;
    public static final Type<NativeCookingProgressPayload> TYPE = new Type<>(Identifier.parse(CHANNEL));
    /**
     * Only the progress body goes on the wire, so this payload needs no change when the progress
     * model's encoding changes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingProgressPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeCookingProgress.TYPE.write(buffer, payload.progress),
        buffer -> new NativeCookingProgressPayload(NativeCookingProgress.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingProgressPayload> type() {
        return TYPE;
    }
}
