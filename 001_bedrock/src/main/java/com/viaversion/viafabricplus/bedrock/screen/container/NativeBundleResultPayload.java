/*
 * Carries a NativeBundleResult as a custom packet payload on the single
 * viabedrock:native_bundle_result channel. Its codec hands the record's result to
 * NativeBundleResult.TYPE for writing and builds a new payload around whatever that serializer
 * reads back.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBundleResult;

public record NativeBundleResultPayload(NativeBundleResult result) implements CustomPacketPayload {

    public static final Type<NativeBundleResultPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_bundle_result"));
    /**
     * Reading and writing go through the same serializer, so both directions share one byte
     * layout.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBundleResultPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeBundleResult.TYPE.write(buffer, payload.result),
            buffer -> new NativeBundleResultPayload(NativeBundleResult.TYPE.read(buffer)));

    @Override
    public Type<NativeBundleResultPayload> type() {
        return TYPE;
    }
}
