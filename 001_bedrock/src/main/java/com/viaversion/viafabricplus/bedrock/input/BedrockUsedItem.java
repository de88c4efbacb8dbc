/*
 * Decides whether a held stack still counts as the stack in use. It requires the same item and an
 * equal Bedrock metadata identifier read from each stack's custom data.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockItemMetadata;

import java.util.Objects;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

public final class BedrockUsedItem {

    private BedrockUsedItem() {
    }

    /**
     * Objects.equals treats two null identifiers as equal.
     */
    public static boolean matches(final ItemStack held, final ItemStack active) {
        return ItemStack.isSameItem(held, active)
            && Objects.equals(
                BedrockItemMetadata.get(held.get(DataComponents.CUSTOM_DATA)).identifier(),
                BedrockItemMetadata.get(active.get(DataComponents.CUSTOM_DATA)).identifier()
            );
    }

}
