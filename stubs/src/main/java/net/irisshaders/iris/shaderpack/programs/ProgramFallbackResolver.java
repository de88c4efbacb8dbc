// Stand-in for the shader mod's program lookup with fallbacks (net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver).
package net.irisshaders.iris.shaderpack.programs;

import java.util.HashMap;
import java.util.Map;

import net.irisshaders.iris.shaderpack.loading.ProgramId;

public class ProgramFallbackResolver {
    private final Map<ProgramId, ProgramSource> sources = new HashMap<>();

    /**
     * The pack's program for the id, or null when the pack has none.
     */
    public ProgramSource resolveNullable(final ProgramId id) {
        // The map is never filled, so this is always null, and no fallback program is tried.
        return this.sources.get(id);
    }
}
