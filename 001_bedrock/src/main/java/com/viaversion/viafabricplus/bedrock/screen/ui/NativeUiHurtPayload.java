/*
 * Wraps a NativeUiHurtEvent as a custom packet payload under the id viabedrock:native_ui_hurt_v1,
 * handing the wire format entirely to the event's own codec.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeUiHurtEvent;

public record NativeUiHurtPayload(NativeUiHurtEvent event) implements CustomPacketPayload {
    public static final Type<NativeUiHurtPayload> TYPE = new Type<>(Identifier.parse("viabedrock:native_ui_hurt_v1"));
    /**
     * Both directions go through NativeUiHurtEvent.TYPE, so the byte layout is defined there and
     * the payload adds no framing of its own.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeUiHurtPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeUiHurtEvent.TYPE.write(buffer, payload.event),
        buffer -> new NativeUiHurtPayload(NativeUiHurtEvent.TYPE.read(buffer))
    );

    @Override
    public Type<NativeUiHurtPayload> type() {
        return TYPE;
    }
}
