/*
 * Declares a getter and setter pair for a NativeUiScissor held by the implementer.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiScissor;

public interface IBedrockGuiScissor {
    NativeUiScissor stackanvil$scissor();

    void stackanvil$scissor(NativeUiScissor scissor);
}
