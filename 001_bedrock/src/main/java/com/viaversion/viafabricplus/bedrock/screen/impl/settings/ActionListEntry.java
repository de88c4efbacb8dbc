/*
 * A settings list row that draws its action setting's name in grey, runs the setting when clicked
 * and uses the name for narration.
 */
package com.viaversion.viafabricplus.bedrock.screen.impl.settings;

import com.viaversion.viafabricplus.bedrock.settings.base.ActionSetting;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * A settings row that runs its action when clicked.
 */
public final class ActionListEntry extends VFPListEntry {
    private final ActionSetting setting;

    public ActionListEntry(final ActionSetting setting) {
        this.setting = setting;
    }

    @Override
    public Component getNarration() {
        return this.setting.name();
    }

    @Override
    public void mappedMouseClicked() {
        this.setting.run();
    }

    @Override
    public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
        // The name is copied before styling so the setting's own component keeps its style.
        this.renderScrollableText(graphics, this.setting.name().copy().withStyle(ChatFormatting.GRAY), 0);
    }
}
