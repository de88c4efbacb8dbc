// Stand-in for the shader mod's sampler registry of a program (net.irisshaders.iris.gl.sampler.SamplerHolder).
package net.irisshaders.iris.gl.sampler;

public interface SamplerHolder {
    /**
     * Binds every declared sampler of these names to a texture unit set outside the program.
     */
    void addExternalSampler(int unit, String... names);

    boolean hasSampler(String name);
}
