// Stand-in for the game's net.minecraft.client.renderer.fog.environment.BlindnessFogEnvironment.
package net.minecraft.client.renderer.fog.environment;

/** The fog of the blindness effect. */
public class BlindnessFogEnvironment extends FogEnvironment {
}
