/*
 * Wraps one cooking bundle result as a custom packet payload under its own identifier, separate
 * from the request payload. Its codec delegates all reading and writing to the result type's TYPE,
 * and type() returns the shared TYPE used for routing.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingBundleResult;

public record NativeCookingBundleResultPayload(NativeCookingBundleResult result) implements CustomPacketPayload {
    public static final Type<NativeCookingBundleResultPayload> TYPE = new Type<>(
            Identifier.parse("viabedrock:native_cooking_bundle_result_v1")
    );

    /**
     * Only the wrapped result is encoded, so the format follows NativeCookingBundleResult.TYPE
     * alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingBundleResultPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeCookingBundleResult.TYPE.write(buffer, payload.result),
            buffer -> new NativeCookingBundleResultPayload(NativeCookingBundleResult.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingBundleResultPayload> type() {
        return TYPE;
    }
}
