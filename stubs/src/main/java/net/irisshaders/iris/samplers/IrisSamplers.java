// Stand-in for the shader mod's sampler set-up (net.irisshaders.iris.samplers.IrisSamplers), the target of MixinIrisAlphaSampler.
package net.irisshaders.iris.samplers;

import net.irisshaders.iris.gl.sampler.SamplerHolder;

public final class IrisSamplers {
    private IrisSamplers() {
    }

    /**
     * Unit 0 is the level texture.
     */
    public static void addLevelSamplers(final SamplerHolder samplers) {
        samplers.addExternalSampler(0, "gtexture", "texture", "tex");
    }
}
