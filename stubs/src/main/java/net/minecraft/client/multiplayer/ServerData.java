// Stand-in for the game's net.minecraft.client.multiplayer.ServerData.
package net.minecraft.client.multiplayer;

/** An entry of the server list: its name and address. */
public class ServerData {
    public String name;
    public String ip;

    public ServerData(final String name, final String ip) {
        this.name = name;
        this.ip = ip;
    }
}
