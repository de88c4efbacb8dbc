// Stand-in for the host mod's per-server version choice on the game's server entries (com.viaversion.viafabricplus.injection.access.core.IServerData).
package com.viaversion.viafabricplus.injection.access.core;

import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

public interface IServerData {
    /**
     * The version forced for this server, or null to use the global target version.
     */
    ProtocolVersion viaFabricPlus$forcedVersion();
}
