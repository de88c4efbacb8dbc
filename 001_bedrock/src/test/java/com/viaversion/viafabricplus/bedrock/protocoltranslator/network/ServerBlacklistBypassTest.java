/*
 * Checks that consent given through connectOnce covers only the ServerAddress object passed in,
 * and only while its callback runs. Inside the callback, isConfirmed is true for that object but
 * false for a new, equal address. Afterwards it is false. It is also false after a callback that
 * throws, and connectOnce lets that exception out.
 */
package com.viaversion.viafabricplus.bedrock.protocoltranslator.network;

import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServerBlacklistBypassTest {

    @Test
    void consentHoldsForTheOneConnectionAttemptOnly() {
        final ServerAddress address = new ServerAddress("blocked.example", 19132);
        ServerBlacklistBypass.connectOnce(address, () -> {
            assertTrue(ServerBlacklistBypass.isConfirmed(address));
            // An equal address typed again is asked about anew.
            assertFalse(ServerBlacklistBypass.isConfirmed(new ServerAddress("blocked.example", 19132)));
        });
        assertFalse(ServerBlacklistBypass.isConfirmed(address));

        // A failed attempt leaves no consent behind either.
        assertThrows(IllegalStateException.class, () -> ServerBlacklistBypass.connectOnce(address, () -> {
            throw new IllegalStateException("refused");
        }));
        assertFalse(ServerBlacklistBypass.isConfirmed(address));
    }
}
