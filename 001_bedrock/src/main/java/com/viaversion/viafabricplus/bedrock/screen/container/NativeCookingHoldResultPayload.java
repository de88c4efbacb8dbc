/*
 * Wraps one NativeCookingHoldResult as a custom packet payload on the
 * viabedrock:native_cooking_hold_result_v1 channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingHoldResult;

public record NativeCookingHoldResultPayload(NativeCookingHoldResult result) implements CustomPacketPayload {
    public static final Type<NativeCookingHoldResultPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_cooking_hold_result_v1"));
    /**
     * Encoding and decoding both delegate to NativeCookingHoldResult.TYPE, so the payload adds
     * nothing around the result's own format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingHoldResultPayload> CODEC =
            CustomPacketPayload.codec(
                    (message, out) -> NativeCookingHoldResult.TYPE.write(out, message.result),
                    buffer -> new NativeCookingHoldResultPayload(NativeCookingHoldResult.TYPE.read(buffer))
            );

    @Override
    public Type<NativeCookingHoldResultPayload> type() {
        return TYPE;
    }
}
