// Stand-in for the protocol library's manager: holds the providers registry.
package com.viaversion.viaversion.api;

import com.viaversion.viaversion.api.platform.providers.ViaProviders;

public class ViaManager {

    private final ViaProviders providers = new ViaProviders();

    public ViaProviders getProviders() {
        return this.providers;
    }

}
