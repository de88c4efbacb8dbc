// Stand-in for the shader mod's compiled-program table (net.irisshaders.iris.pipeline.programs.ShaderMap), the target of the lookup mixins.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.renderpearl.backend.opengl.GlProgram;

import java.util.HashMap;
import java.util.Map;

public class ShaderMap {
    private final Map<ShaderKey, GlProgram> shaders = new HashMap<>();

    public GlProgram getShader(final ShaderKey key) {
        // Always null here: the table is never filled.
        return this.shaders.get(key);
    }
}
