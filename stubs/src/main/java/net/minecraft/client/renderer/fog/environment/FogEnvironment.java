// Stand-in for the game's net.minecraft.client.renderer.fog.environment.FogEnvironment.
package net.minecraft.client.renderer.fog.environment;

/** One source of fog (water, lava, blindness...). */
public abstract class FogEnvironment {
}
