/*
 * Wraps one NativeCookingHoldAction as a custom packet payload on the
 * viabedrock:native_cooking_hold_v1 channel.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingHoldAction;

public record NativeCookingHoldPayload(NativeCookingHoldAction action) implements CustomPacketPayload {
    public static final Type<NativeCookingHoldPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_cooking_hold_v1"));
    /**
     * Writing and reading both delegate to NativeCookingHoldAction.TYPE, so the wire format is
     * whatever that type defines.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingHoldPayload> CODEC = CustomPacketPayload.codec(
            (message, out) -> NativeCookingHoldAction.TYPE.write(out, message.action),
            buffer -> new NativeCookingHoldPayload(NativeCookingHoldAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingHoldPayload> type() {
        return TYPE;
    }
}
