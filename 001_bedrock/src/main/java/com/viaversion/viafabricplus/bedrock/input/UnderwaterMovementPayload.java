/*
 * Pairs one actor's underwater movement attribute with its plugin channel for the custom payload
 * system. The codec is built from two lambdas that call the attribute model's write and read
 * directly. TYPE is made once from the model's channel string, so a malformed string fails when
 * the class loads.
 */
package com.viaversion.viafabricplus.bedrock.input;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.UnderwaterMovementAttribute;

/**
 * Carries the underwater movement speed of one actor.
 * The bytes on the wire come from UnderwaterMovementAttribute.TYPE.
 */
public record UnderwaterMovementPayload(UnderwaterMovementAttribute attribute) implements CustomPacketPayload {

    public static final Type<UnderwaterMovementPayload> TYPE = new Type<>(Identifier.parse(UnderwaterMovementAttribute.CHANNEL));
    public static final StreamCodec<RegistryFriendlyByteBuf, UnderwaterMovementPayload> CODEC = CustomPacketPayload.codec(
            (payload, buffer) -> UnderwaterMovementAttribute.TYPE.write(buffer, payload.attribute),
            buffer -> new UnderwaterMovementPayload(UnderwaterMovementAttribute.TYPE.read(buffer))
    );

    @Override
    public Type<UnderwaterMovementPayload> type() {
        return TYPE;
    }

}
