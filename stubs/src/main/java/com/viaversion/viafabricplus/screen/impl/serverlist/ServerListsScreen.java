// Stand-in for the host mod's server-lists popup (com.viaversion.viafabricplus.screen.impl.serverlist.ServerListsScreen).
package com.viaversion.viafabricplus.screen.impl.serverlist;

import com.viaversion.viafabricplus.screen.base.VFPPopup;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

/**
 * Buttons opening server lists, one 20-high row each with BUTTON_MARGIN between rows. The first
 * two rows belong to the host's own lists, which this stand-in leaves out; add-ons add theirs
 * below them.
 */
public final class ServerListsScreen extends VFPPopup {
    private static final int BUTTON_MARGIN = 5;

    public ServerListsScreen() {
        super(Component.literal("Server lists"), 300, BUTTON_MARGIN + 2 * (20 + BUTTON_MARGIN));
    }

    @Override
    protected void initBody(final ScreenRectangle body) {
    }
}
