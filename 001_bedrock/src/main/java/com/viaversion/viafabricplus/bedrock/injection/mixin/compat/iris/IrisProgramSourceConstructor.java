/*
 * Exposes the Iris ProgramSource constructor as a static factory, so the glint and emission
 * builders can assemble a program source from chosen stage strings, directives and a parent set.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.compat.iris;

import net.irisshaders.iris.shaderpack.programs.ProgramSet;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;
import net.irisshaders.iris.shaderpack.properties.ProgramDirectives;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.shaderpack.programs.ProgramSource", remap = false)
public interface IrisProgramSourceConstructor {

    @Invoker("<init>")
    static ProgramSource bedrock$create(
        final String name,
        final String vertexSource,
        final String geometrySource,
        final String tessControlSource,
        final String tessEvalSource,
        final String fragmentSource,
        final ProgramDirectives directives,
        final ProgramSet parent
    ) {
        // Mixin replaces this body with the constructor call, so the throw is reached only if the
        // invoker was never applied.
        throw new AssertionError();
    }
}
