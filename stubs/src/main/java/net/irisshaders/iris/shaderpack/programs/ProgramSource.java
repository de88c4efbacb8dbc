// Stand-in for the shader mod's program sources (net.irisshaders.iris.shaderpack.programs.ProgramSource).
package net.irisshaders.iris.shaderpack.programs;

import java.util.Optional;

import net.irisshaders.iris.shaderpack.properties.ProgramDirectives;

public class ProgramSource {
    private final String name;
    private final String vertexSource;
    private final String geometrySource;
    private final String tessControlSource;
    private final String tessEvalSource;
    private final String fragmentSource;
    private final ProgramDirectives directives;
    private final ProgramSet parent;

    public ProgramSource(final String name, final String vertexSource, final String geometrySource, final String tessControlSource,
                         final String tessEvalSource, final String fragmentSource, final ProgramDirectives directives, final ProgramSet parent) {
        this.name = name;
        this.vertexSource = vertexSource;
        this.geometrySource = geometrySource;
        this.tessControlSource = tessControlSource;
        this.tessEvalSource = tessEvalSource;
        this.fragmentSource = fragmentSource;
        this.directives = directives;
        this.parent = parent;
    }

    public String getName() {
        return this.name;
    }

    public Optional<String> getVertexSource() {
        return Optional.ofNullable(this.vertexSource);
    }

    public Optional<String> getGeometrySource() {
        return Optional.ofNullable(this.geometrySource);
    }

    public Optional<String> getTessControlSource() {
        return Optional.ofNullable(this.tessControlSource);
    }

    public Optional<String> getTessEvalSource() {
        return Optional.ofNullable(this.tessEvalSource);
    }

    public Optional<String> getFragmentSource() {
        return Optional.ofNullable(this.fragmentSource);
    }

    public ProgramDirectives getDirectives() {
        return this.directives;
    }

    public ProgramSet getParent() {
        return this.parent;
    }
}
