/*
 * Provides the built-in image resource packs for a connection: it loads the cached bundled packs
 * and keeps, in their order, only those the given base game version includes.
 */
package net.draberia.viabedrock.protocol.provider;

import com.viaversion.viaversion.api.connection.UserConnection;
import com.viaversion.viaversion.api.platform.providers.Provider;

import java.util.List;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;

public class BuiltinResourcePackProvider implements Provider {

    public List<ResourcePack> load(final UserConnection user, final BaseGameVersion gameVersion) throws Exception {
        return BundledImagePacks.load().stream().filter(gameVersion::includes).toList();
    }

}
