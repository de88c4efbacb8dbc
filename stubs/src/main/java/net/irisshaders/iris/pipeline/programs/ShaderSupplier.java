// Stand-in for the shader mod's deferred compiled program (net.irisshaders.iris.pipeline.programs.ShaderSupplier).
package net.irisshaders.iris.pipeline.programs;

import com.mojang.renderpearl.backend.opengl.GlProgram;

import java.util.function.Supplier;

public record ShaderSupplier(ShaderKey key, Supplier<GlProgram> shader) {
}
