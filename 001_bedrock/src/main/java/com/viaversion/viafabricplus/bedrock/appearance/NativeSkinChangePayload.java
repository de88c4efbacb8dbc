/*
 * Wraps one `NativeSkinChange` fragment as a custom packet payload on the
 * `viabedrock:skin_change_v1` channel. Bytes are produced and parsed by the fragment type's
 * serializer.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeSkinChange;

/// Carries one Bedrock skin change.
public record NativeSkinChangePayload(
    NativeSkinChange fragment
) implements CustomPacketPayload {
    /**
     * This identifier is the routing key for the payload; a sender using any other string will not
     * reach this codec.
     */
    public static final Type<NativeSkinChangePayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:skin_change_v1"));

    /**
     * Both directions delegate to `NativeSkinChange.TYPE`, so the wire layout is entirely that
     * type's.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkinChangePayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativeSkinChange.TYPE.write(buffer, payload.fragment),
            buffer -> new NativeSkinChangePayload(NativeSkinChange.TYPE.read(buffer))
        );

    @Override
    public Type<NativeSkinChangePayload> type() {
        return TYPE;
    }
}
