/*
 * Carries a NativeUiContext confirmation as a custom packet payload on the
 * viabedrock:native_ui_context_v1 channel. The codec hands both writing and reading to the
 * confirmation's own stream type, so the payload adds no framing of its own.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.resourcepack.ui.NativeUiContext;

public record NativeUiContextPayload(NativeUiContext.Confirmation confirmation) implements CustomPacketPayload {
	public static final Type<NativeUiContextPayload> TYPE =
		new Type<>(Identifier.parse("viabedrock:native_ui_context_v1"));
	public static final StreamCodec<RegistryFriendlyByteBuf, NativeUiContextPayload> CODEC = CustomPacketPayload.codec(
		(payload, out) -> NativeUiContext.Confirmation.TYPE.write(out, payload.confirmation),
		in -> new NativeUiContextPayload(NativeUiContext.Confirmation.TYPE.read(in))
	);

	@Override
	public Type<NativeUiContextPayload> type() {
		return TYPE;
	}
}
