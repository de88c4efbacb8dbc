/*
 * Wraps one NativeCookingSourceAction as a custom packet payload under a fixed identifier, with a
 * codec that hands the buffer straight to the action's own TYPE for writing and reading, so the
 * wire layout is whatever that type defines.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingSourceAction;

public record NativeCookingSourcePayload(NativeCookingSourceAction action) implements CustomPacketPayload {
    public static final Type<NativeCookingSourcePayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_cooking_source_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingSourcePayload> CODEC =
            CustomPacketPayload.codec(
                    (payload, buffer) -> NativeCookingSourceAction.TYPE.write(buffer, payload.action),
                    buffer -> new NativeCookingSourcePayload(NativeCookingSourceAction.TYPE.read(buffer)));

    @Override
    public Type<NativeCookingSourcePayload> type() {
        return TYPE;
    }
}
