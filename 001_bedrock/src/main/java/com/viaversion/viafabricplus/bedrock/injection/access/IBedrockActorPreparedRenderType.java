/*
 * Declares setters that attach a GpuBufferSlice for glint, and two more that also take the
 * matching tint or pattern value.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorPattern;
import com.viaversion.viafabricplus.bedrock.render.BedrockActorTint;

public interface IBedrockActorPreparedRenderType {
    void bedrock$glint(GpuBufferSlice buffer);

    void bedrock$tint(GpuBufferSlice buffer, BedrockActorTint tint);

    void bedrock$pattern(GpuBufferSlice buffer, BedrockActorPattern pattern);
}
