/*
 * Declares a getter and setter pair for a NativeInventoryItemStyle held by the implementer.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

import com.viaversion.viafabricplus.bedrock.screen.container.NativeInventoryItemStyle;

public interface IBedrockGuiItemStyle {
    NativeInventoryItemStyle stackanvil$itemStyle();

    void stackanvil$itemStyle(NativeInventoryItemStyle style);
}
