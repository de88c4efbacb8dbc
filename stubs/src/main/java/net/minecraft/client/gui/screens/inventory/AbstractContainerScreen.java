// Stand-in for the game's net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.
package net.minecraft.client.gui.screens.inventory;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * A screen over a container menu. A click on a slot with an empty cursor picks up (shift: quick
 * move); a press with a carried stack starts a drag that, on release, places into one slot or
 * spreads over every slot dragged across. Each click goes to the game mode.
 */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen {
    protected final T menu;
    protected int imageWidth = 176;
    protected int imageHeight = 166;
    protected int leftPos;
    protected int topPos;
    protected Slot hoveredSlot;
    protected boolean isQuickCrafting;
    protected final Set<Slot> quickCraftSlots = new LinkedHashSet<>();
    private int quickCraftingButton;

    protected AbstractContainerScreen(final T menu, final Inventory inventory, final Component title) {
        super(title);
        this.menu = menu;
    }

    public T getMenu() {
        return this.menu;
    }

    @Override
    protected void init() {
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
    }

    private Slot findSlot(final double x, final double y) {
        for (final Slot slot : this.menu.slots) {
            final double left = this.leftPos + slot.x;
            final double top = this.topPos + slot.y;
            if (slot.isActive() && x >= left - 1 && x < left + 17 && y >= top - 1 && y < top + 17) return slot;
        }
        return null;
    }

    /** The container button: 0 for the primary mouse button, 1 for the secondary, 2 otherwise. */
    private static int containerButton(final int button) {
        return button == 1 ? 0 : button == 3 ? 1 : 2;
    }

    @Override
    public void mouseMoved(final double x, final double y) {
        this.hoveredSlot = this.findSlot(x, y);
        super.mouseMoved(x, y);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        // doubleClick is ignored here; the game's screen collects matching items into the carried
        // stack on a double click.
        if (super.mouseClicked(event, doubleClick)) return true;
        final Slot slot = this.findSlot(event.x(), event.y());
        final int button = containerButton(event.button());
        final ItemStack carried = this.menu.getCarried();
        if (slot == null) {
            if (!carried.isEmpty()) this.slotClicked(null, -999, button, ContainerInput.PICKUP);
        } else if (carried.isEmpty()) {
            this.slotClicked(slot, slot.index, button, event.hasShiftDown() ? ContainerInput.QUICK_MOVE : ContainerInput.PICKUP);
        } else if (button < 2 && !this.isQuickCrafting) {
            this.isQuickCrafting = true;
            this.quickCraftingButton = button;
            this.quickCraftSlots.clear();
        }
        return true;
    }

    @Override
    public boolean mouseDragged(final MouseButtonEvent event, final double dx, final double dy) {
        if (!this.isQuickCrafting) return super.mouseDragged(event, dx, dy);
        final Slot slot = this.findSlot(event.x(), event.y());
        final ItemStack carried = this.menu.getCarried();
        if (slot != null && AbstractContainerMenu.canItemQuickReplace(slot, carried, true) && slot.mayPlace(carried) && this.menu.canDragTo(slot)) {
            this.quickCraftSlots.add(slot);
        }
        return true;
    }

    @Override
    public boolean mouseReleased(final MouseButtonEvent event) {
        if (!this.isQuickCrafting) return super.mouseReleased(event);
        this.isQuickCrafting = false;
        final int button = this.quickCraftingButton;
        if (this.quickCraftSlots.size() <= 1) {
            final Slot slot = this.quickCraftSlots.isEmpty() ? this.findSlot(event.x(), event.y()) : this.quickCraftSlots.iterator().next();
            if (slot != null) this.slotClicked(slot, slot.index, button, ContainerInput.PICKUP);
        } else {
            this.slotClicked(null, -999, button << 2, ContainerInput.QUICK_CRAFT);
            for (final Slot slot : this.quickCraftSlots) this.slotClicked(slot, slot.index, button << 2 | 1, ContainerInput.QUICK_CRAFT);
            this.slotClicked(null, -999, button << 2 | 2, ContainerInput.QUICK_CRAFT);
        }
        this.quickCraftSlots.clear();
        return true;
    }

    protected void slotClicked(final Slot slot, final int index, final int button, final ContainerInput input) {
        if (this.minecraft.gameMode != null && this.minecraft.player != null) {
            this.minecraft.gameMode.handleContainerInput(this.menu.containerId, slot == null ? index : slot.index, button, input, this.minecraft.player);
        }
    }

    /** The inventory key closes the screen like Escape. */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        // The game's screen also handles the hotbar number keys and the drop key over the hovered
        // slot; this stub handles only the inventory key.
        if (super.keyPressed(event)) return true;
        if (!this.minecraft.options.keyInventory.matches(event)) return false;
        this.onClose();
        return true;
    }

    @Override
    public void onClose() {
        if (this.minecraft.player != null) this.minecraft.player.closeContainer();
        else super.onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.hoveredSlot = this.findSlot(mouseX, mouseY);
        graphics.pose().pushMatrix();
        graphics.pose().translate(this.leftPos, this.topPos);
        for (final Slot slot : this.menu.slots) if (slot.isActive()) this.extractSlot(graphics, slot, mouseX, mouseY);
        graphics.pose().popMatrix();
        this.extractCarriedItem(graphics, mouseX, mouseY);
        this.extractTooltip(graphics, mouseX, mouseY);
    }

    /** Draws the slot's item at the slot's own coordinates (the pose is already at the menu's corner). */
    protected void extractSlot(final GuiGraphicsExtractor graphics, final Slot slot, final int mouseX, final int mouseY) {
        graphics.item(slot.getItem(), slot.x, slot.y);
    }

    public void extractCarriedItem(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        final ItemStack carried = this.menu.getCarried();
        if (!carried.isEmpty()) graphics.item(carried, mouseX - 8, mouseY - 8);
    }

    protected void extractTooltip(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        if (this.menu.getCarried().isEmpty() && this.hoveredSlot != null && this.hoveredSlot.hasItem()) {
            graphics.setTooltipForNextFrame(this.font, this.hoveredSlot.getItem(), mouseX, mouseY);
        }
    }
}
