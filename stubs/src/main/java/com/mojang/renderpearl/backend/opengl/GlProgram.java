// Stand-in for the game's com.mojang.renderpearl.backend.opengl.GlProgram.
package com.mojang.renderpearl.backend.opengl;

import java.util.ArrayList;
import java.util.List;

/** A linked OpenGL shader program and how its uniforms are bound. */
public class GlProgram {
    private final int programId;
    private final List<Uniform> uniforms = new ArrayList<>();

    public GlProgram(final int programId) {
        this.programId = programId;
    }

    public int getProgramId() {
        return this.programId;
    }

    public List<Uniform> getUniforms() {
        return this.uniforms;
    }
}
