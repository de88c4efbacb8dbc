/*
 * Feeds the local player's movement keys into a boat before the boat ticks, but only when the
 * client is steering it on a Bedrock connection. All checks must pass before any input is written;
 * otherwise the boat keeps whatever input it already had.
 */
package com.viaversion.viafabricplus.bedrock.input;

import com.viaversion.viafabricplus.bedrock.movement.replay.PhysicalReplayContext;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public final class BedrockBoatInput {

    private BedrockBoatInput() {
    }

    /**
     * The connection type is read once here and passed in, so prepare itself depends only on its
     * arguments and the replay context.
     */
    public static void beforeTick(final AbstractBoat boat) {
        prepare(boat, Minecraft.getInstance().player, BedrockInputPermissions.isBedrockConnection());
    }

    /**
     * Returns true only after input was applied. Every check must hold: the player drives this
     * boat directly and as its root vehicle, both are alive and in the same level, and the client
     * owns the boat's movement. The replay context's pollBeforeVehicle call is checked last, so it
     * is reached only once all the cheaper checks pass, and it can still veto the tick.
     */
    static boolean prepare(final AbstractBoat boat, final LocalPlayer player, final boolean bedrock) {
        if (!bedrock || player == null || !player.isAlive() || !boat.isAlive() || player.level() != boat.level()
                || player.getVehicle() != boat || player.getRootVehicle() != boat
                || boat.getControllingPassenger() != player || !boat.isLocalInstanceAuthoritative()
                || !PhysicalReplayContext.pollBeforeVehicle(boat, player.input, player.input::tick)) {
            return false;
        }
        // Read after pollBeforeVehicle, which can tick the player's input, so these are the key
        // states for this tick.
        final Input keys = player.input.keyPresses;
        boat.setInput(keys.left(), keys.right(), keys.forward(), keys.backward());
        return true;
    }
}
