/*
 * Models the player's UI container. It has 51 slots so that the output at 50 is addressable, but
 * only the cursor, the four 2x2 grid slots and the output are used. Request slots, placing and
 * taking are all limited to those slots, and the output accepts neither placing nor taking. The
 * Java side shows it through the player inventory window, id 0, reusing the inventory container's
 * Java items.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * The player's UI container: the cursor in slot 0, the 2x2 crafting grid in slots 28 to 31 and the
 * crafting output shown to Java in slot 50.
 */
public class HudContainer extends Container {

    public static final byte CONTAINER_ID = 124;
    /**
     * First of the four grid slots, 28 to 31.
     */
    public static final int CRAFTING_GRID = 28;
    public static final int CRAFTING_OUTPUT = 50;

    public HudContainer(final UserConnection user) {
        super(user, CONTAINER_ID, ContainerType.HUD, null, null, 51);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Unused slots get a null container name.
        return new FullContainerName(slot == 0 ? ContainerEnumName.CursorContainer
            : slot >= CRAFTING_GRID && slot < CRAFTING_GRID + 4 ? ContainerEnumName.CraftingInputContainer
            : slot == CRAFTING_OUTPUT ? ContainerEnumName.CraftingOutputPreviewContainer : null, null);
    }

    @Override
    public int slotFromRequest(final int requestSlot) {
        // Unused slots give -1.
        return requestSlot == 0 || requestSlot >= CRAFTING_GRID && requestSlot < CRAFTING_GRID + 4 || requestSlot == CRAFTING_OUTPUT ? requestSlot : -1;
    }

    @Override
    public byte javaContainerId() {
        return 0;
    }

    @Override
    public boolean canPlaceItem(final int slot, final BedrockItem item, final int count) {
        // Placement is allowed only on the cursor and the grid; the output is excluded even though
        // it is a valid request slot.
        return slot != CRAFTING_OUTPUT && this.slotFromRequest(slot) >= 0 && super.canPlaceItem(slot, item, count);
    }

    @Override
    public boolean canTakeItem(final int slot, final int count) {
        // The same limit applies to taking, so the output never empties through a plain take.
        return slot != CRAFTING_OUTPUT && this.slotFromRequest(slot) >= 0 && super.canTakeItem(slot, count);
    }

    @Override
    public BedrockItem[] javaItems() {
        // Reports the inventory container's Java items rather than its own slots.
        return this.user.get(InventoryTracker.class).getInventoryContainer().javaItems();
    }

}
