/*
 * Declares one method taking a full alpha value and two material flags.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IBedrockShaderPipeline {
    void bedrock$material(float fullAlpha, boolean dispelEffect, boolean clampDiscard);
}
