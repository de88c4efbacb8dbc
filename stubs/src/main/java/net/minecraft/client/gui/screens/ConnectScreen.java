// Stand-in for the game's net.minecraft.client.gui.screens.ConnectScreen.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.Component;

/** Shown while connecting to a server; the stand-in records the address it would connect to. */
public class ConnectScreen extends Screen {
    private final Screen parent;
    private ServerAddress address;
    private ServerData server;

    private ConnectScreen(final Screen parent) {
        super(Component.translatable("connect.connecting"));
        this.parent = parent;
    }

    public static void startConnecting(final Screen parent, final Minecraft minecraft, final ServerAddress address, final ServerData server,
                                       final boolean quickPlay, final TransferState transfer) {
        final ConnectScreen screen = new ConnectScreen(parent);
        minecraft.gui.setScreen(screen);
        // The game's connect opens the network connection; this stub only stores address and
        // server, ignoring minecraft, transfer and quickPlay.
        screen.connect(minecraft, address, server, transfer);
    }

    private void connect(final Minecraft minecraft, final ServerAddress address, final ServerData server, final TransferState transfer) {
        this.address = address;
        this.server = server;
    }

    public ServerAddress address() {
        return this.address;
    }

    public ServerData server() {
        return this.server;
    }

    @Override
    public void onClose() {
        this.minecraft.gui.setScreen(this.parent);
    }
}
