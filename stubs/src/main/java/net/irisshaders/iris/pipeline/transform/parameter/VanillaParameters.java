// Stand-in for the shader mod's parameters of a patched game program (net.irisshaders.iris.pipeline.transform.parameter.VanillaParameters).
package net.irisshaders.iris.pipeline.transform.parameter;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

public class VanillaParameters extends Parameters {
    public final Inputs inputs;
    public final boolean hasGeometry;
    public final boolean hasTesselation;
    private final boolean clouds;

    public VanillaParameters(final PatchShaderType type, final Inputs inputs, final boolean hasGeometry, final boolean hasTesselation, final boolean clouds) {
        super(type);
        this.inputs = inputs;
        this.hasGeometry = hasGeometry;
        this.hasTesselation = hasTesselation;
        this.clouds = clouds;
    }

    public boolean isClouds() {
        return this.clouds;
    }

    /**
     * The vertex attributes the program reads.
     */
    public record Inputs(boolean hasTex) {
    }
}
