// Stand-in for the host mod's list widget (com.viaversion.viafabricplus.screen.base.list.VFPList).
package com.viaversion.viafabricplus.screen.base.list;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A scrolling column of rows of equal height between top and bottom, centred across the width;
 * a click focuses the row under the pointer and a primary click also activates it.
 */
public class VFPList extends AbstractWidget {
    private static final int ROW_WIDTH = 300;

    private final List<VFPListEntry> entries = new ArrayList<>();
    private final int itemHeight;
    private VFPListEntry focused;
    private double scroll;

    public VFPList(final Minecraft minecraft, final int width, final int height, final int top, final int bottom, final int itemHeight) {
        super(0, top, width, bottom - top, Component.empty());
        this.itemHeight = itemHeight;
    }

    public List<VFPListEntry> children() {
        return this.entries;
    }

    public void addEntry(final VFPListEntry entry) {
        this.entries.add(entry);
    }

    public VFPListEntry getFocused() {
        return this.focused;
    }

    public void setFocused(final VFPListEntry focused) {
        this.focused = focused;
    }

    private int rowLeft() {
        return this.getX() + (this.width - this.rowWidth()) / 2;
    }

    private int rowWidth() {
        return Math.min(ROW_WIDTH, this.width);
    }

    protected VFPListEntry getEntryAtPosition(final double x, final double y) {
        if (x < this.rowLeft() || x >= this.rowLeft() + this.rowWidth() || y < this.getY() || y >= this.getBottom()) return null;
        final int index = (int) Math.floor((y - this.getY() + this.scroll) / this.itemHeight);
        return index < this.entries.size() ? this.entries.get(index) : null;
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubleClick) {
        final VFPListEntry entry = this.getEntryAtPosition(event.x(), event.y());
        if (entry == null) return false;
        this.focused = entry;
        if (event.button() == 1) entry.mappedMouseClicked();
        return true;
    }

    /**
     * The down (81) and up (82) arrows move the focus one row.
     */
    @Override
    public boolean keyPressed(final KeyEvent event) {
        final int step = event.key() == 81 ? 1 : event.key() == 82 ? -1 : 0;
        final int index = this.entries.indexOf(this.focused) + step;
        if (step == 0 || this.entries.isEmpty()) return false;
        this.focused = this.entries.get(Math.clamp(index, 0, this.entries.size() - 1));
        return true;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        this.scroll = Math.clamp(this.scroll - vertical * this.itemHeight / 2, 0, Math.max(0, this.entries.size() * this.itemHeight - this.height));
        return true;
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        graphics.enableScissor(this.getX(), this.getY(), this.getRight(), this.getBottom());
        for (int index = 0; index < this.entries.size(); index++) {
            final int top = this.getY() + index * this.itemHeight - (int) this.scroll;
            if (top + this.itemHeight <= this.getY() || top >= this.getBottom()) continue;
            graphics.pose().pushMatrix();
            graphics.pose().translate(this.rowLeft(), top);
            if (this.entries.get(index) == this.focused) graphics.fill(0, 0, this.rowWidth(), this.itemHeight, 0x40FFFFFF);
            this.entries.get(index).render(graphics, this.rowWidth(), this.itemHeight);
            graphics.pose().popMatrix();
        }
        graphics.disableScissor();
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        if (this.focused != null) output.add(this.focused.getNarration());
    }
}
