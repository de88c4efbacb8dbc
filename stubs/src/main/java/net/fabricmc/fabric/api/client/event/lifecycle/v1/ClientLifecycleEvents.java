// Stand-in for the mod loader API's net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.client.Minecraft;

public final class ClientLifecycleEvents {

    /**
     * Fabric also offers CLIENT_STOPPING; this stub lacks it.
     */
    public static final Event<ClientStarted> CLIENT_STARTED = new Event<>(listeners -> client -> listeners.forEach(l -> l.onClientStarted(client)));

    private ClientLifecycleEvents() {
    }

    @FunctionalInterface
    public interface ClientStarted {

        void onClientStarted(Minecraft client);
    }
}
