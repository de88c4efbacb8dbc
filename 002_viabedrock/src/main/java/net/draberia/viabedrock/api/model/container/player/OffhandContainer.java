/*
 * Holds the single Bedrock offhand slot. It reports Java window 0, because Java shows the offhand
 * as slot 45 of the inventory screen. For that reason its Java view is the inventory's whole
 * 46-slot array rather than one item. Placement adds an item-registry check in front of the base
 * rules.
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
 * The offhand slot; it takes only items that allow the offhand.
 */
public class OffhandContainer extends Container {

    public static final byte CONTAINER_ID = 119;

    public OffhandContainer(final UserConnection user) {
        super(user, CONTAINER_ID, ContainerType.HAND, null, null, 1);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return new FullContainerName(ContainerEnumName.OffhandContainer, null);
    }

    @Override
    public byte javaContainerId() {
        // There is no separate Java window for the offhand; it shares window 0 with the inventory.
        return 0;
    }

    @Override
    public boolean canPlaceItem(final int slot, final BedrockItem item, final int count) {
        // The registry check runs first, so an item not allowed in the offhand never reaches the
        // base checks.
        return this.user.get(ItemRewriter.class).getItemRegistry().allowsOffhand(item) && super.canPlaceItem(slot, item, count);
    }

    @Override
    public BedrockItem[] javaItems() {
        // Returns the full 46-slot window-0 array, with the offhand at index 45.
        return this.user.get(InventoryTracker.class).getInventoryContainer().javaItems();
    }

}
