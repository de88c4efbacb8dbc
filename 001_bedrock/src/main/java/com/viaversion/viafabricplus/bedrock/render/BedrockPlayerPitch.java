package com.viaversion.viafabricplus.bedrock.render;

/**
 * Exposes the player's previous pitch.
 */
public interface BedrockPlayerPitch {
    /**
     * No unit or range is imposed on the returned value here.
     */
    float previousPitch();
}
