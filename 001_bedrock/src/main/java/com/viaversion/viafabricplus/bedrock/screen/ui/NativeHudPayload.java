/*
 * Defines the custom play payload that carries one HUD's inputs. Its codec delegates reading and
 * writing to NativeHudInputs.TYPE, and kind maps the inputs' kind onto the local Kind enum.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativeHudInputs;

public record NativeHudPayload(NativeHudInputs inputs) implements CustomPacketPayload {
    public static final Type<NativeHudPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:native_hud_inputs_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeHudPayload> CODEC =
        CustomPacketPayload.codec((payload, buffer) -> NativeHudInputs.TYPE.write(buffer, payload.inputs),
            buffer -> new NativeHudPayload(NativeHudInputs.TYPE.read(buffer)));

    public Kind kind() {
        // The kind is mapped by constant name, and valueOf throws IllegalArgumentException for a
        // name this enum lacks.
        return Kind.valueOf(inputs.kind().name());
    }

    @Override
    public Type<NativeHudPayload> type() {
        return TYPE;
    }

    public enum Kind {
        ROOT,
        SCOREBOARD,
        CHAT,
        TITLE,
        ACTIONBAR
    }
}
