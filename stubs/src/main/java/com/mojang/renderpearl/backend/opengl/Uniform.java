// Stand-in for the game's com.mojang.renderpearl.backend.opengl.Uniform.
package com.mojang.renderpearl.backend.opengl;

/** How a program's uniform is bound: a uniform buffer binding or a sampler unit. */
public sealed interface Uniform {
    record Ubo(int blockBinding) implements Uniform {
    }

    record Sampler(int samplerIndex) implements Uniform {
    }
}
