// Stand-in for the host mod's connection helper (com.viaversion.viafabricplus.util.network.ConnectionUtil).
package com.viaversion.viafabricplus.util.network;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.resolver.ServerAddress;

public final class ConnectionUtil {
    private ConnectionUtil() {
    }

    /**
     * Connects to a "host[:port]" address through the protocol library, translating to version.
     */
    public static void connect(final String address, final ProtocolVersion version) {
        ViaFabricPlus.api().setTargetVersion(version);
        final Minecraft minecraft = Minecraft.getInstance();
        ConnectScreen.startConnecting(minecraft.gui.screen(), minecraft, ServerAddress.parseString(address), null, false, null);
    }
}
