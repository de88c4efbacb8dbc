/*
 * On Bedrock connections, boss bar names that contain a newline are split into lines and drawn as
 * one centred block. The bar wrapper draws every line after the first, then lets the bar draw. The
 * title wrapper draws the first line in place of the vanilla single-line title. Both wrappers use
 * the same line helper, which returns null for anything that is not multi-line. They also share
 * the same left-edge helper, so all lines start at one x. Non-Bedrock or single-line names take
 * the original calls unchanged.
 */
package com.viaversion.viafabricplus.bedrock.injection.mixin.features.render;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.viaversion.viafabricplus.bedrock.input.BedrockInputPermissions;
import com.viaversion.viafabricplus.bedrock.screen.ui.NativeUiText;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.BossHealthOverlay;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.BossEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Renders multi-line Bedrock boss bar titles centred, drawing the extra lines before the bar itself.
 */
@Mixin(BossHealthOverlay.class)
public abstract class MixinBossHealthOverlay {

    /**
     * Vertical spacing in GUI pixels between successive extra title lines.
     */
    @Unique
    private static final int BEDROCK_LINE_HEIGHT = 10;

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/components/BossHealthOverlay;extractBar(Lnet/minecraft/client/gui/GuiGraphicsExtractor;IILnet/minecraft/world/BossEvent;)V"), require = 1, allow = 1)
    private void bedrockLinesBehindBar(
        BossHealthOverlay overlay,
        GuiGraphicsExtractor graphics,
        int x,
        int y,
        BossEvent event,
        Operation<Void> original
    ) {
        // This recomputes the split, independently of the title wrapper, for the same event name.
        List<FormattedCharSequence> lines = viafabricplus_bedrock$lines(event.getName());

        if (lines != null) {
            Font font = Minecraft.getInstance().font;
            int left = viafabricplus_bedrock$left(graphics, font, lines);

            for (int line = 1; line < lines.size(); line++) {
                graphics.text(font, lines.get(line), left, y - 9 + line * BEDROCK_LINE_HEIGHT, -1);
            }
        }

        // Called after the extra lines, so the bar is drawn last and sits over any line that
        // overlaps it.
        original.call(overlay, graphics, x, y, event);
    }

    @WrapOperation(method = "extractRenderState", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;text(Lnet/minecraft/client/gui/Font;Lnet/minecraft/network/chat/Component;III)V"), require = 1, allow = 1)
    private void bedrockFirstLine(GuiGraphicsExtractor graphics, Font font, Component name, int x, int y, int color, Operation<Void> original) {
        List<FormattedCharSequence> lines = viafabricplus_bedrock$lines(name);
        if (lines == null) {
            original.call(graphics, font, name, x, y, color);
            return;
        }

        // The x chosen by vanilla is ignored, so the first line shares the left edge of the extra
        // lines.
        graphics.text(font, lines.getFirst(), viafabricplus_bedrock$left(graphics, font, lines), y, color);
    }

    @Unique
    private static List<FormattedCharSequence> viafabricplus_bedrock$lines(Component name) {
        // The cheap connection and newline checks run before any text is split.
        if (!BedrockInputPermissions.isBedrockConnection() || !name.getString().contains("\n")) {
            return null;
        }

        // Integer.MAX_VALUE is passed as the width limit. A split that yields a single line still
        // returns null, so the vanilla draw path is kept.
        List<FormattedCharSequence> lines = NativeUiText.tooltipLines(Minecraft.getInstance().font, name, Integer.MAX_VALUE);
        return lines.size() > 1 ? lines : null;
    }

    @Unique
    private static int viafabricplus_bedrock$left(GuiGraphicsExtractor graphics, Font font, List<FormattedCharSequence> lines) {
        int width = 0;
        for (FormattedCharSequence line : lines) {
            width = Math.max(width, font.width(line));
        }
        // Centres the widest line using integer division. A GUI width of 320 and a widest line of
        // 101 give 160 - 50 = 110.
        return graphics.guiWidth() / 2 - width / 2;
    }

}
