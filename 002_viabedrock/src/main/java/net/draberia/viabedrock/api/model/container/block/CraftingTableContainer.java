/*
 * Models the crafting table menu, mapping Bedrock slots to the ten Java slots and routing clicks.
 * A click on the Java output goes to the inherited crafting path with a 3-wide grid, and
 * everything else goes to the normal click handling. refreshOutput recomputes the output slot from
 * the grid, and recipe book placements fill the same grid through placeRecipe. Placing and taking
 * are limited to the nine grid slots, so the output only changes through crafting.
 */
package net.draberia.viabedrock.api.model.container.block;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.libs.mcstructs.text.TextComponent;

import java.util.List;

import net.draberia.viabedrock.api.model.container.InputContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * A crafting table: the 3x3 grid in slots 32 to 40 and the output shown to Java in slot 50. The grid
 * goes back to the inventory before the table closes.
 */
public class CraftingTableContainer extends InputContainer {

    /**
     * First grid slot; the nine grid slots run from here to GRID + 8.
     */
    public static final int GRID = 32;
    public static final int OUTPUT = 50;
    /**
     * The grid slots InputContainer returns to the inventory on close.
     */
    private static final int[] INPUT_SLOTS = {32, 33, 34, 35, 36, 37, 38, 39, 40};

    public CraftingTableContainer(final UserConnection user, final byte containerId, final TextComponent title, final BlockPosition position) {
        // Sized OUTPUT + 1 so that slot 50 is a valid index; the slots between the grid and the
        // output stay unused.
        super(user, containerId, ContainerType.WORKBENCH, title, position, OUTPUT + 1, "crafting_table");
    }

    @Override
    protected int[] inputSlots() {
        return INPUT_SLOTS;
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        return new FullContainerName(slot == OUTPUT ? ContainerEnumName.CraftingOutputPreviewContainer : ContainerEnumName.CraftingInputContainer, null);
    }

    @Override
    public int slotFromRequest(final int requestSlot) {
        // Only grid and output request slots map to themselves; any other slot gives -1.
        return requestSlot >= GRID && requestSlot < GRID + 9 || requestSlot == OUTPUT ? requestSlot : -1;
    }

    @Override
    public boolean canPlaceItem(final int slot, final BedrockItem item, final int count) {
        // The output slot never accepts placement.
        return slot >= GRID && slot < GRID + 9 && super.canPlaceItem(slot, item, count);
    }

    @Override
    public boolean canTakeItem(final int slot, final int count) {
        // Taking is refused outside the grid too, so the output cannot be emptied by a plain take.
        return slot >= GRID && slot < GRID + 9 && super.canTakeItem(slot, count);
    }

    @Override
    public int javaSize() {
        // Java output slot 0 plus the nine grid slots.
        return 10;
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // Output 50 becomes Java 0, and the grid shifts to 1 to 9: Bedrock 36 becomes 36 - 32 + 1
        // = 5. Every other slot gives -1.
        return bedrockSlot == OUTPUT ? 0 : bedrockSlot >= GRID && bedrockSlot < GRID + 9 ? bedrockSlot - GRID + 1 : -1;
    }

    @Override
    public boolean handleClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        // Java slot 0 is the output, so it is crafted from the 3-wide grid starting at GRID, with
        // refreshOutput passed in as the callback.
        return slot == 0 ? this.craftOutput(revision, button, action, this, GRID, 3, this::refreshOutput) : super.handleClick(revision, slot, button, action);
    }

    /**
     * The grid empties into the inventory; the inventory's main part and hotbar move into each other.
     */
    @Override
    protected List<SlotRef> quickMoveTargets(final InventoryTracker inventory, final SlotRef source) {
        // Grid stacks may go to any player slot. For other sources, the two flags are whether the
        // source's Bedrock slot is below 9 and whether it is 9 or above.
        return source.container() == this ? playerTargets(inventory, true, true) : playerTargets(inventory, source.bedrockSlot() < 9, source.bedrockSlot() >= 9);
    }

    public void refreshOutput() {
        // The result reflects only what the grid holds when this runs.
        this.setItem(OUTPUT, this.craftingResult(this, GRID, 3));
    }

    public boolean handleRecipePlacement(final CraftingDataTracker.RecipeData recipe, final boolean max) {
        return this.placeRecipe(recipe, max, this, GRID, 3);
    }

}
