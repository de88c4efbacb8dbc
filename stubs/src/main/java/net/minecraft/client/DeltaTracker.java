// Stand-in for the game's net.minecraft.client.DeltaTracker.
package net.minecraft.client;

/** How far the frame is between two ticks. */
public interface DeltaTracker {
    DeltaTracker ONE = ignored -> 1.0F;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozenGame);
}
