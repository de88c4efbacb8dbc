/*
 * Exposes the death screen's private player, hardcore flag, death message and exit buttons to
 * Bedrock code, and lets that code replace the death message.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.screen;

import java.util.List;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.DeathScreen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DeathScreen.class)
public interface DeathScreenAccess {

    @Accessor("player")
    LocalPlayer bedrockDeathPlayer();

    @Accessor("hardcore")
    boolean bedrockDeathHardcore();

    @Accessor("causeOfDeath")
    Component bedrockDeathReason();

    @Mutable
    @Accessor("causeOfDeath")
    void bedrockDeathReason(final Component reason);

    @Accessor("exitButtons")
    List<Button> bedrockDeathButtons();
}
