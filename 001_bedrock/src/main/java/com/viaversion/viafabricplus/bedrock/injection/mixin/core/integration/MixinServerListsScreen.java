/*
 * Extends the server lists popup with four Bedrock entries stacked in one 200-pixel column below
 * its existing rows: Realms, friends, LAN and featured servers. BedrockServerList destinations
 * build their own buttons. The friends entry is built here and opens BedrockFriendsScreen over the
 * popup's previous screen. Each entry is told, or checks, whether a Bedrock account is signed in.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.core.integration;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.screen.BedrockServerList;
import com.viaversion.viafabricplus.bedrock.screen.impl.friends.BedrockFriendsScreen;
import com.viaversion.viafabricplus.screen.base.VFPPopup;
import com.viaversion.viafabricplus.screen.impl.serverlist.ServerListsScreen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ServerListsScreen.class, remap = false)
public abstract class MixinServerListsScreen extends VFPPopup {

    /**
     * Shared with the original screen, so the added rows use the same spacing as its buttons.
     */
    @Shadow
    @Final
    private static int BUTTON_MARGIN;

    /**
     * Present only to satisfy the superclass constructor, since mixin constructors are not run.
     */
    protected MixinServerListsScreen(final Component title, final int bodyWidth, final int bodyHeight) {
        super(title, bodyWidth, bodyHeight);
    }

    @Inject(method = "initBody", at = @At("TAIL"))
    private void addBedrockServerLists(final ScreenRectangle body, final CallbackInfo ci) {
        // Centres the 200-wide column; for example, a 300-wide body gives left + 50.
        final int x = body.left() + (body.width() - 200) / 2;
        // Skips the two existing 20-pixel rows and their margins. With a margin of 5, y is top + 5
        // + 2 * 25 = top + 55.
        final int y = body.top() + BUTTON_MARGIN + 2 * (20 + BUTTON_MARGIN);
        viaFabricPlusBedrock$addDestination(BedrockServerList.REALMS, x, y);
        viaFabricPlusBedrock$addServerList(BedrockFriendsScreen.TITLE, () -> new BedrockFriendsScreen().open(prevScreen), x, y + 20 + BUTTON_MARGIN);
        viaFabricPlusBedrock$addDestination(BedrockServerList.LAN, x, y + 2 * (20 + BUTTON_MARGIN));
        viaFabricPlusBedrock$addDestination(BedrockServerList.FEATURED, x, y + 3 * (20 + BUTTON_MARGIN));
    }

    @Unique
    private void viaFabricPlusBedrock$addDestination(final BedrockServerList destination, final int x, final int y) {
        // Passes whether an account is signed in and whether a game connection is active, so the
        // destination decides how its button behaves.
        final Button button = destination.createButton(prevScreen, ViaFabricPlusBedrock.impl().account().get() != null, Minecraft.getInstance().getConnection() != null);
        button.setRectangle(200, 20, x, y);
        addRenderableWidget(button);
    }

    @Unique
    private void viaFabricPlusBedrock$addServerList(final Component title, final Runnable open, final int x, final int y) {
        final Button.Builder builder = Button.builder(title, button -> open.run()).pos(x, y).size(200, 20);
        final boolean missingAccount = ViaFabricPlusBedrock.impl().account().get() == null;
        // Without an account the button stays visible but inactive, showing the bedrock_realms
        // warning as its tooltip.
        if (missingAccount) builder.tooltip(Tooltip.create(Component.translatable("bedrock_realms.viafabricplus.warning")));
        final Button button = addRenderableWidget(builder.build());
        button.active = !missingAccount;
    }

}
