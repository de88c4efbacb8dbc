/*
 * Wraps an ActorMotionCommand as a custom payload on the command's CHANNEL. CODEC delegates both
 * reading and writing to ActorMotionCommand.TYPE.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.ActorMotionCommand;

/**
 * Carries one server motion command for the player or its driven vehicle. The bytes on the wire
 * come from ActorMotionCommand.TYPE.
 */
public record ActorMotionPayload(ActorMotionCommand command) implements CustomPacketPayload {

    /**
     * Identifier.parse runs when the class loads, so a malformed channel string fails at that
     * point rather than at the first packet.
     */
    public static final Type<ActorMotionPayload> TYPE = new Type<>(Identifier.parse(ActorMotionCommand.CHANNEL));
    /**
     * Reading and writing are symmetric, and the payload adds no bytes of its own around the
     * command.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ActorMotionPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> ActorMotionCommand.TYPE.write(buffer, payload.command),
            buffer -> new ActorMotionPayload(ActorMotionCommand.TYPE.read(buffer))
    );

    @Override
    public Type<ActorMotionPayload> type() {
        return TYPE;
    }

}
