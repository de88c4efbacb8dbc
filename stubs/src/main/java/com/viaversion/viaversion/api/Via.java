// Stand-in for the protocol library's Via: the static entry to the manager.
package com.viaversion.viaversion.api;

public final class Via {

    private static final ViaManager MANAGER = new ViaManager();

    /**
     * Never null here, unlike ViaVersion, whose Via throws until the platform sets its manager.
     */
    public static ViaManager getManager() {
        return MANAGER;
    }

    private Via() {
    }

}
