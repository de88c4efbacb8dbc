/*
 * Defines an empty custom packet payload whose only content is its identifier. Encoding writes
 * nothing, and decoding accepts only an empty body, so any extra data on the wire fails the read
 * instead of being skipped.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record NativeInventoryDragPayload() implements CustomPacketPayload {
    public static final Type<NativeInventoryDragPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:incremental_drag_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeInventoryDragPayload> CODEC =
            CustomPacketPayload.codec((payload, buffer) -> {}, buffer -> {
                // Any unread byte means the sender added fields this record does not know, so
                // decoding throws.
                if (buffer.isReadable()) {
                    throw new IllegalArgumentException("Unexpected incremental drag fields");
                }
                return new NativeInventoryDragPayload();
            });

    @Override
    public Type<NativeInventoryDragPayload> type() {
        return TYPE;
    }
}
