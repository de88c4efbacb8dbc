// Stand-in for the game's net.minecraft.client.multiplayer.ServerData.
package net.minecraft.client.multiplayer;

import com.viaversion.viafabricplus.injection.access.core.IServerData;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

/** An entry of the server list: its name and address. */
public class ServerData implements IServerData {
    public String name;
    public String ip;
    private ProtocolVersion forcedVersion;

    public ServerData(final String name, final String ip) {
        this.name = name;
        this.ip = ip;
    }

    @Override
    public ProtocolVersion viaFabricPlus$forcedVersion() {
        return this.forcedVersion;
    }

    public void viaFabricPlus$forceVersion(final ProtocolVersion version) {
        this.forcedVersion = version;
    }
}
