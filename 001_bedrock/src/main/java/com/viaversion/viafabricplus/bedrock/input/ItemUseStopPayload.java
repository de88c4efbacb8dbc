/*
 * Signals the end of an item use as a custom packet payload whose channel alone carries the
 * meaning.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ItemUseStopPayload() implements CustomPacketPayload {

    public static final Type<ItemUseStopPayload> TYPE = new Type<>(Identifier.parse("viabedrock:item_use_stop"));
    /**
     * StreamCodec.unit reads and writes no bytes, and decoding always returns the same instance.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemUseStopPayload> CODEC = StreamCodec.unit(new ItemUseStopPayload());

    @Override
    public Type<ItemUseStopPayload> type() {
        return TYPE;
    }

}
