/*
 * Wraps one skin fragment as a custom play payload, keyed by the fragment's channel and coded by
 * the fragment's own type; each payload holds exactly one fragment.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeSkinFragment;

/** A piece of a player's skin on the viabedrock:player_skin channel, coded by NativeSkinFragment.TYPE. */
public record NativeSkinFragmentPayload(NativeSkinFragment fragment) implements CustomPacketPayload {
    public static final Type<NativeSkinFragmentPayload> TYPE = new Type<>(Identifier.parse(NativeSkinFragment.CHANNEL));
    /**
     * Writing passes the wrapped fragment to the fragment type and reading wraps what it returns,
     * so the frame body is the fragment alone.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeSkinFragmentPayload> CODEC = CustomPacketPayload.codec(
        (payload, buffer) -> NativeSkinFragment.TYPE.write(buffer, payload.fragment),
        buffer -> new NativeSkinFragmentPayload(NativeSkinFragment.TYPE.read(buffer))
    );

    @Override
    public Type<NativeSkinFragmentPayload> type() {
        return TYPE;
    }
}
