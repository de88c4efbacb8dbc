/*
 * Carries a NativeActorAttack as a custom payload on the viabedrock:actor_attack channel.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeActorAttack;

public record NativeActorAttackPayload(NativeActorAttack attack) implements CustomPacketPayload {
    public static final Type<NativeActorAttackPayload> TYPE = new Type<>(Identifier.parse("viabedrock:actor_attack"));
    /**
     * Writing and reading both go through NativeActorAttack.TYPE, so that codec alone defines this
     * payload's wire format.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeActorAttackPayload> CODEC = CustomPacketPayload.codec(
            (value, buffer) -> NativeActorAttack.TYPE.write(buffer, value.attack),
            buffer -> new NativeActorAttackPayload(NativeActorAttack.TYPE.read(buffer))
    );

    @Override
    public Type<NativeActorAttackPayload> type() {
        return TYPE;
    }
}
