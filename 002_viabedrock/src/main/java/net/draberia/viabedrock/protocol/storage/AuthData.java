/*
 * Holds the display name and xuid given at construction as a per-connection stored object; both
 * fields are final and are returned exactly as stored.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

/**
 * The identity the client logged in with.
 */
public final class AuthData implements StorableObject {

    private final String displayName;
    private final String xuid;

    public AuthData(final String displayName, final String xuid) {
        this.displayName = displayName;
        this.xuid = xuid;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getXuid() {
        return this.xuid;
    }

}
