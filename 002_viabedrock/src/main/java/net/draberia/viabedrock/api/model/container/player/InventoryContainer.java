/*
 * Maps the player's 36 Bedrock inventory slots onto Java window 0, which has 46 slots. Bedrock
 * slots 0 to 8 (hotbar) appear as Java 36 to 44, and 9 to 35 keep their numbers. resolveJavaSlot
 * goes the other way: it turns any Java slot into a SlotRef in the HUD, armor, inventory or
 * offhand container held by InventoryTracker. javaItems builds the whole Java view from those
 * lookups. Clicks on the crafting output and recipe placement work on the 2x2 grid in the HUD
 * container. After grid changes, refreshCraftingOutput recomputes the output slot.
 */
package net.draberia.viabedrock.api.model.container.player;

import com.viaversion.viaversion.api.connection.UserConnection;

import java.util.List;

import net.draberia.viabedrock.api.model.container.Container;
import net.draberia.viabedrock.api.model.container.block.CraftingTableContainer;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerEnumName;
import net.draberia.viabedrock.protocol.data.enums.bedrock.generated.ContainerType;
import net.draberia.viabedrock.protocol.data.enums.java.generated.ContainerInput;
import net.draberia.viabedrock.protocol.model.BedrockItem;
import net.draberia.viabedrock.protocol.model.FullContainerName;
import net.draberia.viabedrock.protocol.rewriter.ItemRewriter;
import net.draberia.viabedrock.protocol.storage.CraftingDataTracker;
import net.draberia.viabedrock.protocol.storage.InventoryTracker;

/**
 * The player's hotbar (slots 0 to 8) and main inventory (9 to 35). As a screen it is Java window 0:
 * crafting output, 2x2 grid, armor, main inventory, hotbar and offhand.
 */
public class InventoryContainer extends Container {

    public static final byte CONTAINER_ID = 0;

    public InventoryContainer(final UserConnection user) {
        super(user, CONTAINER_ID, ContainerType.INVENTORY, null, null, 36);
    }

    @Override
    public FullContainerName getFullContainerName(final int slot) {
        // Picks the Bedrock container name from the slot: slot 4 gives HotbarContainer and slot 20
        // gives InventoryContainer.
        return new FullContainerName(slot < 9 ? ContainerEnumName.HotbarContainer : ContainerEnumName.InventoryContainer, null);
    }

    @Override
    public boolean ownsBedrockSlot(final FullContainerName fullContainerName, final int bedrockSlot) {
        // The combined name covers both sections, so it claims all of slots 0 to 35. Every other
        // name goes to the base rule.
        return fullContainerName.name() == ContainerEnumName.CombinedHotbarAndInventoryContainer ? bedrockSlot >= 0 && bedrockSlot < 36 : super.ownsBedrockSlot(fullContainerName, bedrockSlot);
    }

    @Override
    public int javaSize() {
        // 1 crafting output + 4 grid + 4 armor + 27 main + 9 hotbar + 1 offhand = 46.
        return 46;
    }

    @Override
    public int javaSlot(final int bedrockSlot) {
        // Bedrock 3 becomes Java 39 and Bedrock 20 stays 20. Anything outside 0 to 35, such as 36,
        // gives -1.
        return bedrockSlot < 0 || bedrockSlot >= 36 ? -1 : bedrockSlot < 9 ? bedrockSlot + 36 : bedrockSlot;
    }

    @Override
    public SlotRef resolveJavaSlot(final InventoryTracker inventory, final short javaSlot) {
        // Java slot 0 is the crafting output and 1 to 4 are the grid, so Java 2 lands on
        // CRAFTING_GRID + 1. Armor 5 to 8 maps to armor 0 to 3, so Java 7 is armor slot 2.
        if (javaSlot == 0) return new SlotRef(inventory.getHudContainer(), HudContainer.CRAFTING_OUTPUT);
        if (javaSlot >= 1 && javaSlot <= 4) return new SlotRef(inventory.getHudContainer(), HudContainer.CRAFTING_GRID + javaSlot - 1);
        if (javaSlot >= 5 && javaSlot <= 8) return new SlotRef(inventory.getArmorContainer(), javaSlot - 5);
        if (javaSlot >= 9 && javaSlot <= 35) return new SlotRef(inventory.getInventoryContainer(), javaSlot);
        // Hotbar: Java 40 is Bedrock slot 4. Slot 45 is the offhand, and anything past it resolves
        // to null.
        if (javaSlot >= 36 && javaSlot <= 44) return new SlotRef(inventory.getInventoryContainer(), javaSlot - 36);
        return javaSlot == 45 ? new SlotRef(inventory.getOffhandContainer(), 0) : null;
    }

    @Override
    public BedrockItem[] javaItems() {
        final InventoryTracker inventory = this.user.get(InventoryTracker.class);
        final BedrockItem[] items = new BedrockItem[46];
        // Calls item() on every lookup without a null check, so each of slots 0 to 45 must resolve
        // to a SlotRef.
        for (short slot = 0; slot < items.length; slot++) items[slot] = this.resolveJavaSlot(inventory, slot).item();
        return items;
    }

    @Override
    public boolean handleClick(final int revision, final short slot, final byte button, final ContainerInput action) {
        if (slot == 0) {
            // Slot 0 is the crafting output. It crafts from the 2x2 HUD grid and passes
            // refreshCraftingOutput so the output slot is recomputed.
            return this.craftOutput(revision, button, action, this.user.get(InventoryTracker.class).getHudContainer(), HudContainer.CRAFTING_GRID, 2, this::refreshCraftingOutput);
        }
        return super.handleClick(revision, slot, button, action);
    }

    /**
     * Armor goes to its empty armor slot first; the main inventory and the hotbar move into each
     * other; grid, armor and offhand go to the main inventory, then the hotbar.
     */
    @Override
    protected List<SlotRef> quickMoveTargets(final InventoryTracker inventory, final SlotRef source) {
        // A source in another container (grid, armor or offhand) may move into both the main
        // inventory and the hotbar.
        if (source.container() != this) return playerTargets(inventory, true, true);
        // A hotbar source (below 9) sets the first flag and a main-inventory source sets the
        // second, so each section moves into the other.
        final List<SlotRef> targets = playerTargets(inventory, source.bedrockSlot() < 9, source.bedrockSlot() >= 9);
        final Integer armorSlot = this.user.get(ItemRewriter.class).getItemRegistry().armorSlot(source.item());
        // Moves into armor only for an armor index 0 to 3 whose slot is empty. addFirst makes that
        // slot the first target tried, so the list from playerTargets must be mutable.
        if (armorSlot != null && armorSlot >= 0 && armorSlot < 4 && inventory.getArmorContainer().getItem(armorSlot).isEmpty()) {
            targets.addFirst(new SlotRef(inventory.getArmorContainer(), armorSlot));
        }
        return targets;
    }

    /**
     * Refreshes the output of whichever crafting grid is open.
     */
    public void updateCraftingOutput() {
        // An open crafting table gets its own output refreshed. The player's 2x2 output is
        // refreshed every time as well.
        if (this.user.get(InventoryTracker.class).getCurrentContainer() instanceof CraftingTableContainer table) table.refreshOutput();
        this.refreshCraftingOutput();
    }

    public void refreshCraftingOutput() {
        final HudContainer hud = this.user.get(InventoryTracker.class).getHudContainer();
        // Recomputes the result of the 2x2 grid and writes it into the output slot.
        hud.setItem(HudContainer.CRAFTING_OUTPUT, this.craftingResult(hud, HudContainer.CRAFTING_GRID, 2));
    }

    public boolean handleRecipePlacement(final CraftingDataTracker.RecipeData recipe, final boolean max) {
        // Fills the HUD's 2x2 grid. max is passed through unchanged.
        return this.placeRecipe(recipe, max, this.user.get(InventoryTracker.class).getHudContainer(), HudContainer.CRAFTING_GRID, 2);
    }

}
