/*
 * Carries an item-use prediction as a custom packet payload on a single channel, with
 * serialisation delegated entirely to the prediction model's own stream type.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ItemUsePrediction;

public record ItemUsePredictionPayload(ItemUsePrediction prediction) implements CustomPacketPayload {

    public static final Type<ItemUsePredictionPayload> TYPE = new Type<>(Identifier.parse("viabedrock:item_use_prediction"));
    /**
     * Writes and reads only the wrapped prediction through ItemUsePrediction.TYPE, so the wire
     * format changes only if that model type does.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemUsePredictionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> ItemUsePrediction.TYPE.write(buffer, payload.prediction),
            buffer -> new ItemUsePredictionPayload(ItemUsePrediction.TYPE.read(buffer))
    );

    @Override
    public Type<ItemUsePredictionPayload> type() {
        return TYPE;
    }

}
