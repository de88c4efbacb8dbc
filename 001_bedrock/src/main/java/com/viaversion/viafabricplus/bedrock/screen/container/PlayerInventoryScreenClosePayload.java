/*
 * Carries a PlayerInventoryScreenClose as a custom packet payload on the channel that model names.
 * Both codec directions delegate to PlayerInventoryScreenClose.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInventoryScreenClose;

/**
 * The server closed the player inventory screen of an opening. The body is exactly what PlayerInventoryScreenClose.TYPE writes.
 */
public record PlayerInventoryScreenClosePayload(PlayerInventoryScreenClose close) implements CustomPacketPayload {
    public static final String CHANNEL = PlayerInventoryScreenClose.CHANNEL;
    public static final Type<PlayerInventoryScreenClosePayload> TYPE = new Type<>(Identifier.parse(CHANNEL));
    /**
     * The body written here is only the close model, so the payload carries no extra fields of its
     * own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerInventoryScreenClosePayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> PlayerInventoryScreenClose.TYPE.write(buffer, payload.close),
        buffer -> new PlayerInventoryScreenClosePayload(PlayerInventoryScreenClose.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerInventoryScreenClosePayload> type() {
        return TYPE;
    }
}
