// Stand-in for the game's net.minecraft.client.tutorial.Tutorial.
package net.minecraft.client.tutorial;

import net.minecraft.client.player.ClientInput;

/** The first-play hints, which watch the player's input. */
public class Tutorial {
    /**
     * Empty here; the game passes the input on to the current tutorial step.
     */
    public void onInput(final ClientInput input) {
    }
}
