/*
 * Carries a container item message across the network as a custom payload, together with its items
 * converted to Minecraft item stacks. The codec writes only the message. On reading, it rebuilds
 * the stacks from the message's entries using the buffer's registry access. The compact
 * constructor copies the stacks and rejects a list whose size differs from the message's entries.
 */
package com.viaversion.viafabricplus.bedrock.screen.container;

import com.viaversion.viafabricplus.bedrock.creative.BedrockCreativeCatalog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.draberia.viabedrock.api.model.NativeContainerItems;

public record NativeContainerItemsPayload(NativeContainerItems message, List<ItemStack> stacks)
        implements CustomPacketPayload {
    public static final Type<NativeContainerItemsPayload> TYPE =
            new Type<>(Identifier.parse("viabedrock:native_container_items_v1"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NativeContainerItemsPayload> CODEC =
            CustomPacketPayload.codec((payload, buffer) -> NativeContainerItems.TYPE.write(buffer, payload.message),
                    buffer -> {
                        final NativeContainerItems message = NativeContainerItems.TYPE.read(buffer);
                        final List<ItemStack> stacks = new ArrayList<>(message.entries().size());
                        for (final NativeContainerItems.Entry entry : message.entries()) {
                            // A null entry item becomes an empty stack, so the list stays aligned
                            // one to one with the entries.
                            stacks.add(entry.item() == null ? ItemStack.EMPTY
                                    : BedrockCreativeCatalog.toNative(entry.item(), buffer.registryAccess()));
                        }
                        return new NativeContainerItemsPayload(message, stacks);
                    });

    public NativeContainerItemsPayload {
        // List.copyOf rejects null elements, so every position holds a stack, possibly empty.
        stacks = List.copyOf(stacks);
        if (stacks.size() != message.entries().size()) {
            throw new IllegalArgumentException("Native container item count differs");
        }
    }

    @Override public Type<NativeContainerItemsPayload> type() {
        return TYPE;
    }
}
