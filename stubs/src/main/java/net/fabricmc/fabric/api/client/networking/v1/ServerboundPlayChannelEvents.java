// Stand-in for the mod loader API's net.fabricmc.fabric.api.client.networking.v1.ServerboundPlayChannelEvents: the server announced or withdrew channels it accepts.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.List;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.resources.Identifier;

public final class ServerboundPlayChannelEvents {

    public static final Event<Register> REGISTER = new Event<>(listeners -> (handler, sender, client, channels) ->
        listeners.forEach(l -> l.onChannelRegister(handler, sender, client, channels)));
    public static final Event<Unregister> UNREGISTER = new Event<>(listeners -> (handler, sender, client, channels) ->
        listeners.forEach(l -> l.onChannelUnregister(handler, sender, client, channels)));

    private ServerboundPlayChannelEvents() {
    }

    @FunctionalInterface
    public interface Register {

        void onChannelRegister(ClientPacketListener handler, PacketSender sender, Minecraft client, List<Identifier> channels);
    }

    @FunctionalInterface
    public interface Unregister {

        void onChannelUnregister(ClientPacketListener handler, PacketSender sender, Minecraft client, List<Identifier> channels);
    }
}
