// Stand-in for the game's net.minecraft.client.renderer.fog.FogData.
package net.minecraft.client.renderer.fog;

/** This frame's fog distances. */
public class FogData {
    public float environmentalStart;
    public float environmentalEnd;
    public float skyEnd;
    public float cloudEnd;
}
