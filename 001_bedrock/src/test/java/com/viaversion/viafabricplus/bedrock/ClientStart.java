/*
 * Creates the client and runs its initialiser only on the first call; synchronized so tests
 * running in parallel cannot start it twice, and later calls return that same instance.
 */
package com.viaversion.viafabricplus.bedrock;

/**
 * The client started once per test run through its entrypoint, as the loader does. Payload types
 * register once per run, so tests that need the client's registrations share this start.
 */
public final class ClientStart {

    private static ViaFabricPlusBedrock client;

    private ClientStart() {
    }

    public static synchronized ViaFabricPlusBedrock client() {
        if (client == null) {
            client = new ViaFabricPlusBedrock();
            client.onInitializeClient();
        }
        return client;
    }

}
