/*
 * The death packet handler is cut in after the main-thread check, so every step below already runs
 * on the client thread. Each packet listener owns one BedrockDeathScreenUpdates, exposed through
 * the Owner interface, so death screen state lasts exactly as long as the connection. That state
 * is fed from two places: death packets aimed at the local player, and the listener's tick, which
 * retires old screens. On Bedrock connections these handlers replace the vanilla death handling
 * entirely. Other connections fall through to vanilla unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ClientboundPlayerCombatKillPacket;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Routes Bedrock death packets through the connection's death screen state and retires old death screens each tick.
 */
@Mixin(ClientPacketListener.class)
public abstract class MixinBedrockDeathScreenUpdates implements BedrockDeathScreenUpdates.Owner {

    @Unique
    private final BedrockDeathScreenUpdates bedrockDeathScreens = new BedrockDeathScreenUpdates();

    @Override
    public BedrockDeathScreenUpdates bedrockDeathScreens() {
        return bedrockDeathScreens;
    }

    /**
     * Vanilla handling runs only when this returns early. Every Bedrock path ends in ci.cancel(),
     * so vanilla never opens a second screen.
     */
    @Inject(method = "handlePlayerCombatKill", at = @At(value = "INVOKE", target = "Lnet/minecraft/network/protocol/PacketUtils;ensureRunningOnSameThread(Lnet/minecraft/network/protocol/Packet;Lnet/minecraft/network/PacketListener;Lnet/minecraft/network/PacketProcessor;)V", shift = At.Shift.AFTER), cancellable = true)
    private void updateReason(final ClientboundPlayerCombatKillPacket packet, final CallbackInfo ci) {
        final Minecraft client = Minecraft.getInstance();
        final LocalPlayer player = client.player;
        // Packets for other entities, or ones that arrive while the local player is still alive,
        // are left to vanilla.
        if (!BedrockInputPermissions.isBedrockConnection() || player == null
                || !player.isDeadOrDying() || player.getId() != packet.playerId()) {
            return;
        }

        // With the death screen turned off, respawn is requested at once with no screen, which is
        // why null is passed.
        if (!player.shouldShowDeathScreen()) {
            bedrockDeathScreens.respawn((ClientPacketListener) (Object) this, client.getConnection(), player, null);
            ci.cancel();
            return;
        }
        final DeathScreen incoming = new DeathScreen(packet.message(), client.level.getLevelData().isHardcore(), player);
        // receive returns false when it does not take over the screen itself, and only then is the
        // new screen opened directly. For example, with no death screen currently shown, the
        // incoming screen is opened here.
        if (!bedrockDeathScreens.receive((ClientPacketListener) (Object) this, client.getConnection(), player, client.gui.screen(), incoming)) {
            client.gui.setScreen(incoming);
        }
        ci.cancel();
    }

    /**
     * Runs at the start of every listener tick, before the rest of the tick, so a retired screen
     * is handled before other tick work sees it.
     */
    @Inject(method = "tick", at = @At("HEAD"))
    private void retireDeathScreen(final CallbackInfo ci) {
        final Minecraft client = Minecraft.getInstance();
        bedrockDeathScreens.tick(client.getConnection(), client.player, client.gui.screen());
    }
}
