/*
 * Intercepts the DeathScreen that Gui.setScreen constructs and asks the connection's
 * BedrockDeathScreenUpdates which screen to show instead. A connection that is not an Owner gets
 * the newly built screen unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.viaversion.viafabricplus.bedrock.screen.death.BedrockDeathScreenUpdates;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.screens.DeathScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Closing the screen of a dead player makes the game build a new death screen; while a Bedrock
 * respawn is in flight, the connection's pending death screen is shown again instead.
 */
@Mixin(Gui.class)
public abstract class MixinBedrockAutomaticDeathScreen {

    @ModifyExpressionValue(method = "setScreen", at = @At(value = "NEW", target = "net/minecraft/client/gui/screens/DeathScreen"))
    private DeathScreen bedrock$pendingDeathScreen(final DeathScreen incoming) {
        final Minecraft client = Minecraft.getInstance();
        // automaticScreen receives the connection, the local player and the freshly built screen,
        // and returns the screen that setScreen then continues with.
        return client.getConnection() instanceof final BedrockDeathScreenUpdates.Owner owner
            ? owner.bedrockDeathScreens().automaticScreen(client.getConnection(), client.player, incoming)
            : incoming;
    }
}
