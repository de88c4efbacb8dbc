/*
 * Declares three methods, each taking an actor glint, tint or pattern value and returning a
 * GpuBufferSlice for it.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorGlint;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;

public interface IBedrockActorDynamicData {
    GpuBufferSlice bedrock$writeGlint(BedrockActorGlint glint);

    GpuBufferSlice bedrock$writeTint(BedrockActorTint tint);

    GpuBufferSlice bedrock$writePattern(BedrockActorPattern pattern);
}
