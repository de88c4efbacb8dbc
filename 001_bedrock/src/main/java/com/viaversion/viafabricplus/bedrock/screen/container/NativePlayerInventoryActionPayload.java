/*
 * Wraps a NativePlayerInventoryAction as a custom payload whose codec writes and reads only the
 * action through NativePlayerInventoryAction.TYPE. Auto-destroy actions report their own type id
 * while sharing that same encoding.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.draberia.viabedrock.api.model.NativePlayerInventoryAction;

/** Custom payload carrying a native player inventory action. */
public record NativePlayerInventoryActionPayload(NativePlayerInventoryAction action)
    implements CustomPacketPayload {
    public static final Type<NativePlayerInventoryActionPayload> TYPE =
        new Type<>(Identifier.parse("viabedrock:native_player_input"));
    public static final Type<NativePlayerInventoryActionPayload> AUTO_DESTROY_TYPE =
        new Type<>(Identifier.parse("viabedrock:native_player_auto_destroy"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativePlayerInventoryActionPayload> CODEC =
        CustomPacketPayload.codec(
            (payload, buffer) -> NativePlayerInventoryAction.TYPE.write(buffer, payload.action),
            buffer -> new NativePlayerInventoryActionPayload(NativePlayerInventoryAction.TYPE.read(buffer)));

    @Override
    public Type<NativePlayerInventoryActionPayload> type() {
        // The id depends only on the action kind: AUTO_DESTROY is sent under AUTO_DESTROY_TYPE,
        // every other kind under TYPE, so the id alone tells the two apart.
        return action.kind() == NativePlayerInventoryAction.Kind.AUTO_DESTROY ? AUTO_DESTROY_TYPE : TYPE;
    }

}
