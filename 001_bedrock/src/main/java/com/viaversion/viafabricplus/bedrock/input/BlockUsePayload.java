/*
 * Carries one Bedrock player block use as a custom payload under the viabedrock:block_use id.
 * Encoding and decoding are both delegated to PlayerBlockUse.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerBlockUse;

public record BlockUsePayload(PlayerBlockUse use) implements CustomPacketPayload {

    public static final Type<BlockUsePayload> TYPE = new Type<>(Identifier.parse("viabedrock:block_use"));
    /**
     * Write and read use the same PlayerBlockUse.TYPE, which keeps the byte layout identical in
     * both directions.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockUsePayload> CODEC = CustomPacketPayload.codec(
        (payload, buf) -> PlayerBlockUse.TYPE.write(buf, payload.use),
        buf -> new BlockUsePayload(PlayerBlockUse.TYPE.read(buf))
    );

    @Override
    public Type<BlockUsePayload> type() {
        return TYPE;
    }
}
