/*
 * Hooks ConnectScreen's anonymous connector thread just before it calls
 * initiateServerboundPlayConnection. If the connection has a ViaVersion user connection and the
 * owning screen reports blacklist consent, a ServerBlacklistBypass object is stored on that user
 * connection. Storing it before the play connection starts lets later handling of the same
 * connection find it.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.connection;

import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.injection.access.IConnectScreen;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.ServerBlacklistBypass;
import com.viaversion.viafabricplus.injection.access.core.IConnection;
import com.viaversion.viaversion.api.connection.UserConnection;

import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.network.Connection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The connect screen's connector thread: once the channel is open and before login starts, a
 * connection whose blacklisted server the user confirmed carries the bypass for the login check.
 */
@Mixin(targets = "net.minecraft.client.gui.screens.ConnectScreen$1")
public abstract class MixinConnectScreenConnector {

    /**
     * this$0 is the synthetic field holding the enclosing ConnectScreen. It is shadowed so the
     * hook can ask that screen for consent.
     */
    @Shadow
    @Final
    ConnectScreen this$0;

    @Inject(method = "run", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/Connection;initiateServerboundPlayConnection"))
    private void viaFabricPlusBedrock$retainBlacklistConsent(final CallbackInfo ci, @Local final Connection connection) {
        // A connection with no ViaVersion user connection gets no bypass, and the consent check is
        // skipped.
        final UserConnection user = ((IConnection) connection).viaFabricPlus$getUserConnection();
        if (user != null && ((IConnectScreen) this.this$0).viaFabricPlusBedrock$hasBlacklistConsent()) {
            user.put(new ServerBlacklistBypass());
        }
    }
}
