// Stand-in for the game's net.minecraft.network.protocol.game.ServerboundClientCommandPacket: a request of the client, by
// its action.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ServerboundClientCommandPacket(Action action) implements Packet<Object> {

    /** The requests, in their network order. */
    public enum Action {
        /**
         * This is the only action here. The game's enum also has REQUEST_STATS after it.
         */
        PERFORM_RESPAWN
    }
}
