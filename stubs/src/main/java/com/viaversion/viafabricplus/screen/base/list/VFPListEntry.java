// Stand-in for the host mod's list row (com.viaversion.viafabricplus.screen.base.list.VFPListEntry).
package com.viaversion.viafabricplus.screen.base.list;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

/**
 * A row of a VFPList. The list translates drawing to the row's top-left corner before
 * mappedRender.
 */
public abstract class VFPListEntry {
    private int entryWidth;
    private int entryHeight;

    public abstract Component getNarration();

    public void mappedMouseClicked() {
    }

    public abstract void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight);

    final void render(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
        this.entryWidth = entryWidth;
        this.entryHeight = entryHeight;
        this.mappedRender(graphics, entryWidth, entryHeight);
    }

    /**
     * Draws text at the row's left edge, vertically centred and cut to the row's width less
     * offset, the room kept free at the right for a value.
     */
    protected void renderScrollableText(final GuiGraphicsExtractor graphics, final Component text, final int offset) {
        final Font font = Minecraft.getInstance().font;
        final List<FormattedCharSequence> lines = font.split(text, Math.max(1, this.entryWidth - offset - 2));
        if (!lines.isEmpty()) graphics.text(font, lines.getFirst(), 2, (this.entryHeight - font.lineHeight) / 2, -1);
    }
}
