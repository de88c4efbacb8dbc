/*
 * Intercepts the start of a client connection to show a confirmation before joining a host on
 * ViaBedrock's server blacklist, but only when the effective target is the latest Bedrock version.
 * If the player agrees, the connection is restarted through ServerBlacklistBypass.connectOnce. The
 * repeated startConnecting call then sees the address as confirmed and passes through. Later,
 * connect stores whether that confirmation exists on the screen instance, and other code reads it
 * through IConnectScreen.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.connection;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.injection.access.IConnectScreen;
import com.viaversion.viafabricplus.bedrock.injection.access.IServerAddress;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.NetherNetHttpAddress;
import com.viaversion.viafabricplus.bedrock.protocoltranslator.network.ServerBlacklistBypass;
import com.viaversion.viafabricplus.injection.access.core.IServerData;
import com.viaversion.viaversion.api.protocol.version.ProtocolVersion;

import java.net.SocketAddress;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.TransferState;
import net.minecraft.client.multiplayer.resolver.ServerAddress;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.draberia.viabedrock.api.BedrockProtocolVersion;
import net.draberia.viabedrock.api.util.ServerBlacklist;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ConnectScreen.class)
public abstract class MixinConnectScreen implements IConnectScreen {

    /**
     * Holds the consent state for this screen's connection attempt; it stays false until connect
     * runs.
     */
    @Unique
    private boolean viaFabricPlusBedrock$blacklistConsent;

    @Inject(method = "startConnecting", at = @At("HEAD"), cancellable = true)
    private static void warnBeforeBlacklistedConnection(final Screen parent, final Minecraft minecraft, final ServerAddress address, final ServerData server, final boolean quickPlay, final TransferState transfer, final CallbackInfo ci) {
        // A version forced on the server entry takes priority over the globally selected target
        // version. A null ServerData falls back to the global one.
        final ProtocolVersion forced = server == null ? null : ((IServerData) server).viaFabricPlus$forcedVersion();
        final ProtocolVersion version = forced != null ? forced : ViaFabricPlus.api().targetVersion();
        // Non-Bedrock targets and already confirmed addresses return without cancelling, so
        // vanilla connecting continues. The confirmed check also keeps the repeated call from
        // connectOnce from reopening this dialog.
        if (!BedrockProtocolVersion.BEDROCK_LATEST.equals(version) || ServerBlacklistBypass.isConfirmed(address)) return;

        final SocketAddress transport = ((IServerAddress) address).viaFabricPlusBedrock$getNetherNetAddress();
        // For a NetherNet HTTP transport, the blacklist is checked against that transport's host
        // instead of the typed address host.
        final String hostname = transport instanceof NetherNetHttpAddress http ? http.host() : address.getHost();
        if (!ServerBlacklist.isBlacklisted(hostname)) return;

        // Both buttons restore the parent screen first; only the join button schedules a new
        // connection.
        minecraft.gui.setScreen(new ConfirmScreen(confirmed -> {
            minecraft.gui.setScreen(parent);
            if (confirmed) {
                ServerBlacklistBypass.connectOnce(address, () -> ConnectScreen.startConnecting(parent, minecraft, address, server, quickPlay, transfer));
            }
        }, Component.translatable("bedrock_server_warning.viafabricplus.title"), Component.translatable("bedrock_server_warning.viafabricplus.message", hostname), Component.translatable("bedrock_server_warning.viafabricplus.join_anyway"), CommonComponents.GUI_CANCEL));
        // Cancelling stops vanilla from starting the connection while the dialog is shown.
        ci.cancel();
    }

    @Inject(method = "connect", at = @At("HEAD"))
    private void retainWarningConsent(final Minecraft minecraft, final ServerAddress address, final ServerData server, final TransferState transfer, final CallbackInfo ci) {
        // Re-evaluated on every connect call, so the flag reflects the address of this attempt.
        viaFabricPlusBedrock$blacklistConsent = ServerBlacklistBypass.isConfirmed(address);
    }

    @Override
    public boolean viaFabricPlusBedrock$hasBlacklistConsent() {
        return viaFabricPlusBedrock$blacklistConsent;
    }

}
