/*
 * Adds an "activate" action to `VFPList`. It fires on a double click with mouse button 1 on the
 * focused entry, or on the selection key while an entry is focused. Subclasses decide what
 * activation does and return whether they handled it.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.screen.base.list.VFPList;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

public abstract class ActionList extends VFPList {
    protected ActionList(Minecraft minecraft, int width, int height, int top, int bottom, int itemHeight) {
        super(minecraft, width, height, top, bottom, itemHeight);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // The entry is looked up before `super` handles the click, because that call may move
        // focus. Activation then requires the clicked entry to be the focused one.
        VFPListEntry clicked = getEntryAtPosition(event.x(), event.y());
        boolean handled = super.mouseClicked(event, doubleClick);
        if (handled && doubleClick && event.button() == 1 && clicked != null && clicked == getFocused())
            activate(clicked);
        return handled;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        var selected = getFocused();
        // If `activate` returns false, the key falls through to the default list handling.
        if (event.isSelection() && selected != null && activate(selected)) return true;
        return super.keyPressed(event);
    }

    protected abstract boolean activate(VFPListEntry entry);
}
