/*
 * Converts a ViaVersion item into a Minecraft ItemStack by round-tripping it through a temporary
 * registry-aware buffer. The item is written with the V26_3 item type and decoded with the game's
 * optional item stream codec.
 */
package com.viaversion.viafabricplus.bedrock.creative;

import com.viaversion.viaversion.api.minecraft.item.Item;
import com.viaversion.viaversion.api.type.types.version.VersionedTypes;

import io.netty.buffer.Unpooled;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.item.ItemStack;

/**
 * Turns the translator's items into the client's item stacks.
 */
public final class BedrockCreativeCatalog {
    private BedrockCreativeCatalog() {
    }

    /**
     * Writes the item in the Java wire format the translator produces and reads it back with the
     * game's own item codec, so every component arrives as the client knows it. The whole body must
     * be read.
     */
    public static ItemStack toNative(final Item item, final RegistryAccess registries) {
        final RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            VersionedTypes.V26_3.item.write(buffer, item);
            final ItemStack stack = ItemStack.OPTIONAL_STREAM_CODEC.decode(buffer);
            // Leftover bytes mean the written and read formats disagree, so the conversion fails
            // instead of returning a partly read stack.
            if (buffer.isReadable()) throw new IllegalArgumentException("Trailing native item data");
            return stack;
        } finally {
            // The buffer is released in finally, so it is freed whether the write, the decode or
            // the trailing-data check throws.
            buffer.release();
        }
    }
}
