// Stand-in for the game's com.mojang.blaze3d.audio.ListenerTransform.
package com.mojang.blaze3d.audio;

import net.minecraft.world.phys.Vec3;

/** Where the sound listener is and which way it faces. */
public record ListenerTransform(Vec3 position, Vec3 forward, Vec3 up) {
}
