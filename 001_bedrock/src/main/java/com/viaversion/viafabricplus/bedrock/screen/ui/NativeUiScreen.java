/*
 * Screen hooks: close-on-hurt defaults to off, and the viewport defaults to the current window's.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

public interface NativeUiScreen {
    default boolean closeOnPlayerHurt() {
        return false;
    }

    default NativeUiViewport nativeViewport() {
        return NativeUiViewport.current();
    }
}
