/*
 * Declares five setters for actor drawing state: a float light colour multiplier, a UV transform,
 * and glint, tint and pattern values.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorUvTransform;

public interface IBedrockActorRenderType {
    void bedrock$lightColorMultiplier(float value);

    void bedrock$uvTransform(BedrockActorUvTransform transform);

    void bedrock$glint(BedrockActorGlint glint);

    void bedrock$tint(BedrockActorTint tint);

    void bedrock$pattern(BedrockActorPattern pattern);
}
