// Stand-in for the protocol library's providers registry: one instance per provider class.
package com.viaversion.viaversion.api.platform.providers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ViaProviders {

    private final Map<Class<? extends Provider>, Provider> providers = new ConcurrentHashMap<>();

    /**
     * Installs (or replaces) the instance serving the given class.
     */
    public <T extends Provider> void use(final Class<T> type, final T provider) {
        this.providers.put(type, provider);
    }

    /**
     * Installs the instance only when none serves the class yet.
     */
    public <T extends Provider> void register(final Class<T> type, final T provider) {
        this.providers.putIfAbsent(type, provider);
    }

    @SuppressWarnings("unchecked")
    public <T extends Provider> T get(final Class<T> type) {
        return (T) this.providers.get(type);
    }

}
