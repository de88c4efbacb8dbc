/*
 * Wraps one cooking bundle action as a custom packet payload. Its codec delegates every byte to
 * that action type's own reader and writer, and type() returns the shared TYPE so the network
 * layer can pick this codec.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeCookingBundleAction;

public record NativeCookingBundlePayload(NativeCookingBundleAction action) implements CustomPacketPayload {
    public static final Type<NativeCookingBundlePayload> TYPE = new Type<>(
            Identifier.parse("viabedrock:native_cooking_bundle_v1")
    );

    /**
     * Nothing is written besides the wrapped action, so the payload's wire format is exactly what
     * NativeCookingBundleAction.TYPE defines.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeCookingBundlePayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeCookingBundleAction.TYPE.write(buffer, payload.action),
            buffer -> new NativeCookingBundlePayload(NativeCookingBundleAction.TYPE.read(buffer))
    );

    @Override
    public Type<NativeCookingBundlePayload> type() {
        return TYPE;
    }
}
