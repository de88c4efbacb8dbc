// Stand-in for the game's sampler cache (com.mojang.blaze3d.systems.SamplerCache).
package com.mojang.blaze3d.systems;

import com.mojang.renderpearl.api.textures.AddressMode;
import com.mojang.renderpearl.api.textures.FilterMode;
import com.mojang.renderpearl.api.textures.GpuSampler;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalDouble;

/** Shares one sampler per combination of wrapping, filtering and mipmap use. */
public class SamplerCache {
    private final Map<List<Object>, GpuSampler> samplers = new HashMap<>();

    public synchronized GpuSampler getSampler(final AddressMode addressModeU, final AddressMode addressModeV, final FilterMode minFilter,
                                              final FilterMode magFilter, final boolean useMipmaps) {
        return this.samplers.computeIfAbsent(List.of(addressModeU, addressModeV, minFilter, magFilter, useMipmaps),
            key -> new GpuSampler(addressModeU, addressModeV, minFilter, magFilter, useMipmaps ? OptionalDouble.empty() : OptionalDouble.of(0.0)));
    }
}
