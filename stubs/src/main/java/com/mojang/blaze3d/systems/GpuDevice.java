// Stand-in for the game's GPU device (com.mojang.blaze3d.systems.GpuDevice).
package com.mojang.blaze3d.systems;

/** The GPU. The stand-in has none; its command encoder accepts and drops work. */
public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public CommandEncoder createCommandEncoder() {
        return this.encoder;
    }
}
