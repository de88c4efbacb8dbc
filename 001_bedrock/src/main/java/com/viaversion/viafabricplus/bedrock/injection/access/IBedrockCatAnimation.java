/*
 * Exposes a BedrockCatAnimation through a single getter.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCatAnimation;

public interface IBedrockCatAnimation {
    BedrockCatAnimation bedrock$catAnimation();
}
