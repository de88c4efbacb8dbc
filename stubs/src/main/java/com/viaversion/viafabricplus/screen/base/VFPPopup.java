// Stand-in for the host mod's popup screen (com.viaversion.viafabricplus.screen.base.VFPPopup).
package com.viaversion.viafabricplus.screen.base;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

/**
 * A screen whose content sits in a body of fixed size centred on it.
 */
public abstract class VFPPopup extends VFPScreen {
    protected final int bodyWidth;
    protected final int bodyHeight;

    protected VFPPopup(final Component title, final int bodyWidth, final int bodyHeight) {
        super(title, false);
        this.bodyWidth = bodyWidth;
        this.bodyHeight = bodyHeight;
    }

    /**
     * Reads bodyHeight once, so a change to that read (MixinVFPPopup) sizes the whole body.
     */
    @Override
    protected void init() {
        super.init();
        final int height = this.bodyHeight;
        this.initBody(new ScreenRectangle((this.width - this.bodyWidth) / 2, (this.height - height) / 2, this.bodyWidth, height));
    }

    protected abstract void initBody(ScreenRectangle body);
}
