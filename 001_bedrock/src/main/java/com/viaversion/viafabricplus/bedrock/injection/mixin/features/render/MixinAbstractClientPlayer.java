/*
 * Two injections on client players. At the head of getPlayerInfo, the cached entry is re-fetched
 * by UUID from the live connection, but only when Bedrock rendering metadata is active or the
 * target version is the latest Bedrock protocol. getSkin's result is then passed, together with
 * the player's UUID, through BedrockPlayerSkins.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.bedrock.render.BedrockPlayerSkins;
import com.viaversion.viafabricplus.bedrock.render.light.BedrockRenderingMetadata;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.entity.player.PlayerSkin;
import net.draberia.viabedrock.api.BedrockProtocolVersion;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/// Refreshes each Bedrock player's profile from the current connection and substitutes its Bedrock skin.
@Mixin(AbstractClientPlayer.class)
public abstract class MixinAbstractClientPlayer {

    @Shadow
    private PlayerInfo playerInfo;

    @Inject(method = "getPlayerInfo", at = @At("HEAD"))
    private void refreshBedrockProfile(CallbackInfoReturnable<PlayerInfo> cir) {
        // Outside Bedrock play the vanilla cache is left as it is.
        if (!BedrockRenderingMetadata.active() && !ViaFabricPlus.api().targetVersion().equals(BedrockProtocolVersion.BEDROCK_LATEST)) {
            return;
        }

        ClientPacketListener connection = Minecraft.getInstance().getConnection();
        // Overwriting the cached field on every call picks up an entry that was replaced on the
        // connection; with no connection, the field becomes null.
        playerInfo = connection == null ? null : connection.getPlayerInfo(((AbstractClientPlayer) (Object) this).getUUID());
    }

    @Inject(method = "getSkin", at = @At("RETURN"), cancellable = true)
    private void bedrockSkin(CallbackInfoReturnable<PlayerSkin> cir) {
        AbstractClientPlayer player = (AbstractClientPlayer) (Object) this;
        // Runs for every player regardless of the Bedrock checks above, so whatever
        // BedrockPlayerSkins returns is always the final skin.
        cir.setReturnValue(BedrockPlayerSkins.skin(player.getUUID(), cir.getReturnValue()));
    }
}
