/*
 * Wraps one NativeBundleAction as a custom packet payload for two channels, bundle input and
 * bundle selection, each with its own payload type and codec. Both codecs pass the bytes to the
 * matching serializer on NativeBundleAction, and the action's own channel string picks the type
 * the payload reports.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeBundleAction;

public record NativeBundleActionPayload(NativeBundleAction action) implements CustomPacketPayload {

    public static final Type<NativeBundleActionPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_bundle_input"));
    public static final Type<NativeBundleActionPayload> SELECTION_TYPE =
            new Type<>(Identifier.parse("viabedrock:native_bundle_selection"));
    /**
     * Goes with SELECTION_TYPE: it reads and writes through NativeBundleAction.SELECTION_TYPE,
     * while CODEC below uses NativeBundleAction.TYPE.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBundleActionPayload> SELECTION_CODEC =
            CustomPacketPayload.codec(
                    (payload, buffer) -> NativeBundleAction.SELECTION_TYPE.write(buffer, payload.action),
                    buffer -> new NativeBundleActionPayload(NativeBundleAction.SELECTION_TYPE.read(buffer)));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeBundleActionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> NativeBundleAction.TYPE.write(buffer, payload.action),
            buffer -> new NativeBundleActionPayload(NativeBundleAction.TYPE.read(buffer)));

    /**
     * Only the exact string viabedrock:native_bundle_selection yields SELECTION_TYPE; any other
     * channel, including the input one, falls back to TYPE.
     */
    @Override
    public Type<NativeBundleActionPayload> type() {
        return action.channel().equals("viabedrock:native_bundle_selection") ? SELECTION_TYPE : TYPE;
    }
}
