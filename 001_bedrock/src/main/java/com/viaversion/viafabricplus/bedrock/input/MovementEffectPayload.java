/*
 * Moves one actor's movement effect across a plugin channel as a custom packet payload. TYPE names
 * the channel from the effect model's constant, and CODEC hands the buffer to the model's
 * serializer in both directions, so this record only pairs the model with its channel.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.MovementEffect;

/**
 * Carries one movement effect (glide, dolphin or geyser boost) for an actor.
 * The bytes on the wire come from MovementEffect.TYPE.
 */
public record MovementEffectPayload(MovementEffect effect) implements CustomPacketPayload {

    public static final Type<MovementEffectPayload> TYPE = new Type<>(Identifier.parse(MovementEffect.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, MovementEffectPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> MovementEffect.TYPE.write(buffer, payload.effect),
            buffer -> new MovementEffectPayload(MovementEffect.TYPE.read(buffer))
    );

    @Override
    public Type<MovementEffectPayload> type() {
        return TYPE;
    }

}
