// Stand-in for the game's com.mojang.renderpearl.api.textures.GpuSampler.
package com.mojang.renderpearl.api.textures;

import java.util.OptionalDouble;

/** How a texture is sampled: wrapping, filtering and the highest mip level used. */
public class GpuSampler {
    private final AddressMode addressModeU;
    private final AddressMode addressModeV;
    private final FilterMode minFilter;
    private final FilterMode magFilter;
    private final OptionalDouble maxLod;

    public GpuSampler(final AddressMode addressModeU, final AddressMode addressModeV, final FilterMode minFilter, final FilterMode magFilter, final OptionalDouble maxLod) {
        this.addressModeU = addressModeU;
        this.addressModeV = addressModeV;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
        this.maxLod = maxLod;
    }

    public AddressMode getAddressModeU() {
        return this.addressModeU;
    }

    public AddressMode getAddressModeV() {
        return this.addressModeV;
    }

    public FilterMode getMinFilter() {
        return this.minFilter;
    }

    public FilterMode getMagFilter() {
        return this.magFilter;
    }

    public OptionalDouble getMaxLod() {
        return this.maxLod;
    }
}
