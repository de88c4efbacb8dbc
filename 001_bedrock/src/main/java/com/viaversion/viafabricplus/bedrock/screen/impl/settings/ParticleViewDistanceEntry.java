/*
 * Draws one particle view distance setting as a list row, with its gray name scrolling on the left
 * and the current percentage in blue on the right. Clicking the row opens a slider screen for the
 * same setting on top of the current screen.
 */
package com.viaversion.viafabricplus.bedrock.screen.impl.settings;

import com.viaversion.viafabricplus.bedrock.settings.base.ParticleViewDistanceSetting;
import com.viaversion.viafabricplus.screen.base.list.VFPListEntry;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;

public final class ParticleViewDistanceEntry extends VFPListEntry {
    private final ParticleViewDistanceSetting setting;

    public ParticleViewDistanceEntry(ParticleViewDistanceSetting setting) {
        this.setting = setting;
    }

    @Override
    public @NonNull Component getNarration() {
        return Component.translatable("options.generic_value", setting.name(), setting.percentage());
    }

    @Override
    public void mappedMouseClicked() {
        new ParticleViewDistanceScreen(setting).open(Minecraft.getInstance().gui.screen());
    }

    @Override
    public void mappedRender(GuiGraphicsExtractor graphics, int entryWidth, int entryHeight) {
        final var font = Minecraft.getInstance().font;
        final var value = setting.percentage();
        // Reserves the value's pixel width plus a 2 pixel gap, so the scrolling name stops before
        // the percentage.
        final var offset = font.width(value) + 2;
        renderScrollableText(graphics, setting.name().copy().withStyle(ChatFormatting.GRAY), offset);
        // Centers the value vertically by integer division. For example, an entry 20 tall with a
        // line height of 9 gives y = 5.
        graphics.text(font, value, entryWidth - offset, (entryHeight - font.lineHeight) / 2, 0xFF58A6FF);
    }
}
