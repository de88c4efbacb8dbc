/*
 * Maps each sampler uniform that the Bedrock shader patches inject, by GLSL name, to the fixed
 * texture unit it uses, units 2 through 5.
 */
package com.viaversion.viafabricplus.bedrock.render.compat.iris;

import java.util.Map;

public final class BedrockIrisSamplers {
    public static final Map<String, Integer> EXTERNAL = Map.of(
            BedrockIrisMaskedTexture.SAMPLER, BedrockIrisMaskedTexture.UNIT,
            BedrockIrisGlint.SAMPLER, BedrockIrisGlint.UNIT,
            BedrockIrisMaskedTexture.PATTERN_SAMPLER, BedrockIrisMaskedTexture.PATTERN_UNIT,
            BedrockIrisGlint.LIGHTMAP, BedrockIrisGlint.LIGHTMAP_UNIT
    );

    private BedrockIrisSamplers() {
    }
}
