/*
 * Wraps a block-use prediction as a custom packet payload sent on one of two channels, each with
 * its own codec. The boolean is never written to the buffer; it is implied by the channel, and
 * type() picks the channel from it, so a payload decoded from one channel re-encodes on the same
 * one.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.BlockUsePrediction;

public record BlockUsePredictionPayload(BlockUsePrediction use, boolean withAirAdmission) implements CustomPacketPayload {

    public static final Type<BlockUsePredictionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:block_use_prediction"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockUsePredictionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> BlockUsePrediction.TYPE.write(buffer, payload.use),
            buffer -> new BlockUsePredictionPayload(BlockUsePrediction.TYPE.read(buffer))
    );
    /**
     * The second channel writes with BlockUsePrediction.AIR_TYPE instead of TYPE, and its decoder
     * always sets the flag to true.
     */
    public static final Type<BlockUsePredictionPayload> AIR_TYPE = new Type<>(Identifier.parse("viabedrock:block_use_prediction_v3"));
    public static final StreamCodec<RegistryFriendlyByteBuf, BlockUsePredictionPayload> AIR_CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> BlockUsePrediction.AIR_TYPE.write(buffer, payload.use),
            buffer -> new BlockUsePredictionPayload(BlockUsePrediction.AIR_TYPE.read(buffer), true)
    );

    /**
     * Defaults to the first channel, which is what CODEC's decoder builds.
     */
    public BlockUsePredictionPayload(BlockUsePrediction use) {
        this(use, false);
    }

    @Override
    public Type<BlockUsePredictionPayload> type() {
        // The flag chooses both the identifier and, by matching it, which codec serialises the
        // prediction.
        return this.withAirAdmission ? AIR_TYPE : TYPE;
    }

}
