/*
 * Wraps each ServerBlacklist.isBlacklisted call inside ViaBedrock's LoginPackets handlers. A
 * hostname then only counts as blacklisted when the connection's user has no ServerBlacklistBypass
 * attached, so connections carrying that attachment pass the login check even for listed hosts.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.connection;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.ServerBlacklistBypass;
import com.viaversion.viaversion.api.protocol.packet.PacketWrapper;

import net.draberia.viabedrock.protocol.packet.LoginPackets;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = LoginPackets.class, remap = false)
public abstract class MixinLoginPackets {

    @WrapOperation(method = "*", at = @At(value = "INVOKE", target = "Lnet/draberia/viabedrock/api/util/ServerBlacklist;isBlacklisted(Ljava/lang/String;)Z"))
    private static boolean requireConsentForBlacklistedServer(final String hostname, final Operation<Boolean> original, @Local(argsOnly = true) final PacketWrapper wrapper) {
        // The original lookup runs first and && short-circuits, so the attachment is only checked
        // for listed hosts.
        return original.call(hostname) && !wrapper.user().has(ServerBlacklistBypass.class);
    }

}
