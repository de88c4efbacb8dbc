/*
 * Adapts the vanilla death screen to Bedrock respawning. The respawn call behind the respawn and
 * title-screen buttons is first offered to BedrockDeathScreenUpdates, and vanilla runs only if
 * that declines. While that class reports a respawn in progress for this screen, the exit buttons
 * are disabled again after every init and tick. The exit action is also cancelled, so the player
 * cannot act twice before the server answers.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(DeathScreen.class)
public abstract class MixinBedrockRespawnScreen {

    /**
     * Wraps both button lambdas that call LocalPlayer.respawn(). requestRespawn returning true
     * means the request was handled, so the vanilla respawn is skipped.
     */
    @WrapOperation(method = {"lambda$init$0", "lambda$handleExitToTitleScreen$0"}, at = @At(value = "INVOKE", target = "Lnet/minecraft/client/player/LocalPlayer;respawn()V"))
    private void requestRespawn(final LocalPlayer player, final Operation<Void> original) {
        if (!BedrockDeathScreenUpdates.requestRespawn(player, (DeathScreen) (Object) this)) {
            original.call(player);
        }
    }

    /**
     * Injected at TAIL because vanilla init and tick can re-enable the buttons. Setting them
     * inactive afterwards keeps them disabled for as long as the respawn is pending.
     */
    @Inject(method = {"init", "tick"}, at = @At("TAIL"))
    private void retainPendingControls(final CallbackInfo ci) {
        if (BedrockDeathScreenUpdates.respawning((DeathScreen) (Object) this)) {
            ((DeathScreenAccess) this).bedrockDeathButtons().forEach(button -> button.active = false);
        }
    }

    /**
     * Cancels the exit button's lambda at its head during a pending respawn, even if the button is
     * still clicked through some other path.
     */
    @Inject(method = "lambda$init$1", at = @At("HEAD"), cancellable = true)
    private void retainPendingExit(final Button button, final CallbackInfo ci) {
        if (BedrockDeathScreenUpdates.respawning((DeathScreen) (Object) this)) {
            ci.cancel();
        }
    }
}
