// Stand-in for the host mod's access to the protocol library's connection of the game's network connection (com.viaversion.viafabricplus.injection.access.core.IConnection).
package com.viaversion.viafabricplus.injection.access.core;

import com.viaversion.viaversion.api.connection.UserConnection;

public interface IConnection {
    UserConnection viaFabricPlus$getUserConnection();
}
