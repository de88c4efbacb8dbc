// Stand-in for the game's net.minecraft.client.player.LocalPlayer.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;

/** The player this client controls, with its connection and movement input. */
public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input = new ClientInput();
    private boolean showDeathScreen = true;
    private int respawnRequests;

    public LocalPlayer(final Minecraft minecraft, final ClientLevel level, final ClientPacketListener connection) {
        super(level, connection.getLocalGameProfile());
        this.connection = connection;
    }

    public RegistryAccess registryAccess() {
        return this.level().registryAccess();
    }

    /** How far away entities can be reached: 3 blocks, 5 in creative. */
    public double entityInteractionRange() {
        // Fixed by the creative flag here; the game reads the player's entity interaction range
        // attribute.
        return this.getAbilities().instabuild ? 5.0 : 3.0;
    }

    public boolean shouldShowDeathScreen() {
        return this.showDeathScreen;
    }

    public void setShowDeathScreen(final boolean show) {
        this.showDeathScreen = show;
    }

    /** Asks the server to respawn the player; the stand-in counts the requests too. */
    public void respawn() {
        this.respawnRequests++;
        this.connection.send(new ServerboundClientCommandPacket(ServerboundClientCommandPacket.Action.PERFORM_RESPAWN));
    }

    public int respawnRequests() {
        return this.respawnRequests;
    }

    /** Closes the open container and its screen, back to the player's own inventory menu. */
    public void closeContainer() {
        // Sends nothing to the server here; the game first sends a container-close packet, then
        // closes on the client.
        this.clientSideCloseContainer();
    }

    /** The close the server asks for: the open container and its screen close, and nothing is sent. */
    public void clientSideCloseContainer() {
        this.containerMenu = this.inventoryMenu;
        Minecraft.getInstance().gui.setScreen(null);
    }
}
