// Stand-in for the host mod's settings screen (com.viaversion.viafabricplus.screen.impl.SettingsScreen).
package com.viaversion.viafabricplus.screen.impl;

import com.viaversion.viafabricplus.ViaFabricPlus;
import com.viaversion.viafabricplus.api.settings.base.BooleanSetting;
import com.viaversion.viafabricplus.api.settings.base.EnumSetting;
import com.viaversion.viafabricplus.api.settings.base.Setting;
import com.viaversion.viafabricplus.screen.base.VFPScreen;
import com.viaversion.viafabricplus.screen.base.list.VFPList;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/**
 * Lists every setting of the registered groups, one row each.
 */
public final class SettingsScreen extends VFPScreen {
    public SettingsScreen() {
        super(Component.literal("Settings"), true);
    }

    @Override
    protected void init() {
        super.init();
        final VFPList list = new VFPList(this.minecraft, this.width, this.height, 30, this.height - 10, 20);
        ViaFabricPlus.api().settingGroups().forEach(group -> group.settings().forEach(setting -> list.addEntry(entry(setting))));
        this.addRenderableWidget(list);
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.renderScreenTitle(graphics);
    }

    /**
     * The row of a setting: a click turns an on/off setting over or steps a choice.
     */
    private static VFPListEntry entry(final Setting setting) {
        return new VFPListEntry() {
            private Component value() {
                if (setting instanceof final BooleanSetting toggle) return Component.translatable(toggle.isActive() ? "options.on" : "options.off");
                return setting instanceof final EnumSetting<?> choice ? choice.value().component() : Component.empty();
            }

            @Override
            public Component getNarration() {
                return Component.translatable("options.generic_value", setting.name(), this.value());
            }

            @Override
            public void mappedMouseClicked() {
                if (setting instanceof final BooleanSetting toggle) toggle.setValue(!toggle.isActive());
                if (setting instanceof final EnumSetting<?> choice) choice.cycle();
            }

            @Override
            public void mappedRender(final GuiGraphicsExtractor graphics, final int entryWidth, final int entryHeight) {
                final Font font = Minecraft.getInstance().font;
                final int offset = font.width(this.value()) + 2;
                this.renderScrollableText(graphics, setting.name(), offset);
                graphics.text(font, this.value(), entryWidth - offset, (entryHeight - font.lineHeight) / 2, -1);
            }
        };
    }
}
