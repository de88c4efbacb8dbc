/*
 * A single accessor, meant to be compared against the count stored when a cache was last built.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

/**
 * Counts the uploads of a texture, so caches built from its pixels know when to rebuild.
 */
public interface IBedrockDynamicTexture {
    long bedrock$uploadGeneration();
}
