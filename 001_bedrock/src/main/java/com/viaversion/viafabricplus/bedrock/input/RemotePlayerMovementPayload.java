/*
 * Carries the movement of another player as a custom packet payload on its own channel. The record
 * holds a single model value and delegates every byte of its encoding to that model's stream type.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.RemotePlayerMovement;

public record RemotePlayerMovementPayload(RemotePlayerMovement movement) implements CustomPacketPayload {

    public static final Type<RemotePlayerMovementPayload> TYPE = new Type<>(Identifier.parse("viabedrock:remote_player_movement"));
    /**
     * Encoding and decoding both use RemotePlayerMovement.TYPE, so the two directions stay
     * symmetric.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, RemotePlayerMovementPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> RemotePlayerMovement.TYPE.write(buffer, payload.movement),
            buffer -> new RemotePlayerMovementPayload(RemotePlayerMovement.TYPE.read(buffer))
    );

    @Override
    public Type<RemotePlayerMovementPayload> type() {
        return TYPE;
    }

}
