package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import com.viaversion.viaversion.api.connection.StorableObject;

import net.minecraft.client.multiplayer.resolver.ServerAddress;

/// Marks a server address as confirmed for the duration of one connection
/// attempt on the current thread. The check compares the address object by
/// identity.
public final class ServerBlacklistBypass implements StorableObject {
    /**
     * Per thread, so a confirmation on one thread never applies to a connection made on another.
     */
    private static final ThreadLocal<ServerAddress> CONFIRMED_ADDRESS = new ThreadLocal<>();

    public static boolean isConfirmed(final ServerAddress address) {
        // Null is never confirmed, and neither is an equal but distinct ServerAddress instance.
        return address != null && CONFIRMED_ADDRESS.get() == address;
    }

    /// Runs the connection with the address confirmed and restores the previous
    /// confirmation afterwards, even if connecting throws, so the address does
    /// not leak into a later connection attempt.
    public static void connectOnce(final ServerAddress address, final Runnable connect) {
        // Saving the outer value lets nested calls restore it rather than clearing it.
        final ServerAddress previous = CONFIRMED_ADDRESS.get();
        CONFIRMED_ADDRESS.set(address);
        try {
            connect.run();
        } finally {
            if (previous == null) {
                CONFIRMED_ADDRESS.remove();
            } else {
                CONFIRMED_ADDRESS.set(previous);
            }
        }
    }
}
