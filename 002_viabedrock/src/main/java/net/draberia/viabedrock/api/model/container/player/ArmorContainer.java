/*
 * Models the four armor slots, accepting a stack only in the slot the item registry assigns to it.
 * The Java side sees armor as part of the player inventory window: the Java container id is 0, and
 * the Java items are those of the inventory container.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * Head, chest, legs and feet; each slot takes only armor for it.
 */
public class ArmorContainer extends Container {

    public static final byte CONTAINER_ID = 120;

    public ArmorContainer(final UserConnection user) {
        super(user, CONTAINER_ID, ContainerType.ARMOR, null, null, 4);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return new FullContainerName(ContainerEnumName.ArmorContainer, null);
    }

    @Override
    public byte javaContainerId() {
        return 0;
    }

    @Override
    public boolean canPlaceItem(final int slot, final BedrockItem item, final int count) {
        final Integer armorSlot = this.user.get(ItemRewriter.class).getItemRegistry().armorSlot(item);
        // The registry gives null for non-armor items. The slot must equal the armor slot, and
        // exactly one item must be placed, so a count of 2 is refused even for a matching slot.
        return armorSlot != null && armorSlot == slot && count == 1 && super.canPlaceItem(slot, item, count);
    }

    @Override
    public BedrockItem[] javaItems() {
        return this.user.get(InventoryTracker.class).getInventoryContainer().javaItems();
    }

}
