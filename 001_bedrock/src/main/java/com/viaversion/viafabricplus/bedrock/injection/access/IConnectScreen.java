/*
 * Declares one boolean query for whether blacklist consent has been given.
 */
package com.viaversion.viafabricplus.bedrock.injection.access;

public interface IConnectScreen {
    boolean viaFabricPlusBedrock$hasBlacklistConsent();
}
