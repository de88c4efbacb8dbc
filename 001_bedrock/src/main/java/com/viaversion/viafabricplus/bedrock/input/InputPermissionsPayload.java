/*
 * Wraps the server's input locks for the local player as a custom packet payload. The codec writes
 * and reads only through the permissions model's own serializer, and the type is keyed by the
 * model's channel, so both ends of the channel must agree on that model's format.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.PlayerInputPermissions;

/**
 * Carries the input locks the server set for the local player.
 * The bytes on the wire come from PlayerInputPermissions.TYPE.
 */
public record InputPermissionsPayload(PlayerInputPermissions permissions) implements CustomPacketPayload {

    public static final Type<InputPermissionsPayload> TYPE = new Type<>(Identifier.parse(PlayerInputPermissions.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, InputPermissionsPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> PlayerInputPermissions.TYPE.write(buffer, payload.permissions),
            buffer -> new InputPermissionsPayload(PlayerInputPermissions.TYPE.read(buffer))
    );

    @Override
    public Type<InputPermissionsPayload> type() {
        return TYPE;
    }

}
