/*
 * Carries one mining input as a custom packet payload on its own channel. All serialisation is
 * delegated to the mining-input model's stream type; the record only binds that type to a channel
 * identifier.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerMiningInput;

public record PlayerMiningInputPayload(PlayerMiningInput input) implements CustomPacketPayload {

    public static final Type<PlayerMiningInputPayload> TYPE = new Type<>(Identifier.parse("viabedrock:mining_input"));
    /**
     * Writes only the wrapped input; no length or tag is added around it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayerMiningInputPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> PlayerMiningInput.TYPE.write(buffer, payload.input),
            buffer -> new PlayerMiningInputPayload(PlayerMiningInput.TYPE.read(buffer))
    );

    @Override
    public Type<PlayerMiningInputPayload> type() {
        return TYPE;
    }

}
