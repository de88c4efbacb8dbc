/*
 * Adds an optional NetherNet SocketAddress field to ServerAddress and intercepts parseString. A
 * string starting with the nethernet scheme, in any letter case, has the scheme stripped, is
 * parsed again as an ordinary address, and is tagged with a NetherNetHttpAddress built from the
 * parsed host and port. Any other string falls through to vanilla parsing, with the field left
 * null.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.connection;

import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetHttpAddress;

import java.net.SocketAddress;

import net.minecraft.client.multiplayer.resolver.ServerAddress;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * A "nethernet://host:port" address parses to its host and port and keeps the NetherNet
 * transport it names.
 */
@Mixin(ServerAddress.class)
public abstract class MixinServerAddress implements IServerAddress {

    @Unique
    private static final String viaFabricPlusBedrock$NETHERNET_SCHEME = "nethernet://";

    @Unique
    private SocketAddress viaFabricPlusBedrock$netherNetAddress;

    @Inject(method = "parseString", at = @At("HEAD"), cancellable = true)
    private static void parseNetherNetAddress(final String text, final CallbackInfoReturnable<ServerAddress> cir) {
        final String trimmed = text.trim();
        final int scheme = viaFabricPlusBedrock$NETHERNET_SCHEME.length();
        if (!trimmed.regionMatches(true, 0, viaFabricPlusBedrock$NETHERNET_SCHEME, 0, scheme)) return;
        final ServerAddress address = ServerAddress.parseString(trimmed.substring(scheme));
        ((IServerAddress) address).viaFabricPlusBedrock$setNetherNetAddress(new NetherNetHttpAddress(address.getHost(), address.getPort()));
        // Setting the return value cancels the vanilla parse of the original, scheme-prefixed
        // string.
        cir.setReturnValue(address);
    }

    @Override
    public SocketAddress viaFabricPlusBedrock$getNetherNetAddress() {
        return this.viaFabricPlusBedrock$netherNetAddress;
    }

    @Override
    public void viaFabricPlusBedrock$setNetherNetAddress(final SocketAddress address) {
        this.viaFabricPlusBedrock$netherNetAddress = address;
    }
}
