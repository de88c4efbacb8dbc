// Stand-in for the game's shader define set used by com.mojang.renderpearl.api.pipeline.RenderPipeline.
package com.mojang.renderpearl.api.pipeline;

import java.util.LinkedHashSet;
import java.util.Set;

/** The preprocessor flags a pipeline's shaders are compiled with. */
public record ShaderDefines(Set<String> flags) {
    public static final ShaderDefines EMPTY = new ShaderDefines(Set.of());

    public ShaderDefines withFlag(final String flag) {
        final Set<String> flags = new LinkedHashSet<>(this.flags);
        flags.add(flag);
        return new ShaderDefines(Set.copyOf(flags));
    }
}
