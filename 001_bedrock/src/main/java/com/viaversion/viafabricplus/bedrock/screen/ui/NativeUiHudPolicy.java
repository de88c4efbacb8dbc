/*
 * Single-method contract that reports a boolean through renderHud().
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

public interface NativeUiHudPolicy {
    boolean renderHud();
}
