/*
 * Shows four emote buttons in a cross around the screen centre, plus a button that opens the emote
 * slot editor. Every tick, each button's label, enabled state and tooltip are refreshed from
 * `BedrockEmotePlayback`. Keys 1 to 4 play a slot, and the emote key closes the screen. The screen
 * does not pause the game.
 */
package com.viaversion.viafabricplus.bedrock.screen;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockCharacterProfiles;
import com.viaversion.viafabricplus.bedrock.appearance.BedrockEmotePlayback;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;
import org.lwjgl.glfw.GLFW;

/** Centered four-slot Bedrock emote wheel. */
public final class BedrockEmoteWheelScreen extends Screen {
    /**
     * Index `i` is both the slot passed to `play` and position `i + 1` in the label.
     */
    private final Button[] slots = new Button[4];

    public BedrockEmoteWheelScreen() {
        super(Component.translatable("bedrock_emote.viafabricplus.wheel"));
    }

    @Override
    protected void init() {
        BedrockEmotePlayback.refresh();
        // For example, a 400×300 screen gives a width of min(110, 118) = 110 and a height of 66.
        // The height is clamped to the range 32 to 70.
        int slotWidth = Math.min(110, (width - 32) / 3 - 4);
        int slotHeight = Math.max(32, Math.min(70, (height - 90) / 3 - 4));
        int centerX = width / 2;
        int centerY = height / 2 - 10;
        // Slot 0 is above the centre, 1 to the right, 2 below and 3 to the left. Steps of
        // `slotWidth + 4` and `slotHeight + 4` leave 4-pixel gaps.
        int[] x = {0, 1, 0, -1};
        int[] y = {-1, 0, 1, 0};
        for (int i = 0; i < 4; i++) {
            int slot = i;
            slots[i] = addRenderableWidget(Button.builder(Component.empty(), button -> BedrockEmotePlayback.play(slot))
                    .bounds(
                            centerX + x[i] * (slotWidth + 4) - slotWidth / 2,
                            centerY + y[i] * (slotHeight + 4) - slotHeight / 2,
                            slotWidth,
                            slotHeight
                    )
                    .build());
        }
        addRenderableWidget(Button.builder(
                        Component.translatable("bedrock_emote.viafabricplus.change"),
                        button -> new BedrockCharacterSlotsScreen(BedrockCharacterProfiles.Category.EMOTES).open(this))
                .bounds(centerX - 80, height - 28, 160, 20)
                .build());
        // Filling the labels here means the buttons are not drawn empty before the first tick.
        tick();
    }

    @Override
    public void tick() {
        // Read with indexes 0 to 3, so the list must hold at least four names. A blank name is
        // shown as unassigned.
        List<String> names = BedrockEmotePlayback.wheelNames();
        for (int i = 0; i < 4; i++) {
            slots[i].setMessage(Component.translatable(
                    "bedrock_emote.viafabricplus.position",
                    i + 1,
                    names.get(i).isBlank()
                            ? Component.translatable("bedrock_emote.viafabricplus.unassigned")
                            : Component.literal(names.get(i))
            ));
            slots[i].active = BedrockEmotePlayback.enabled() && BedrockEmotePlayback.ready(i);
            slots[i].setTooltip(BedrockEmotePlayback.unavailable(i)
                    ? Tooltip.create(Component.translatable("bedrock_emote.viafabricplus.unavailable"))
                    : null);
        }
    }

    @Override
    public boolean keyPressed(@NonNull KeyEvent event) {
        // Checked before the digit keys, so pressing the emote key again closes the wheel.
        if (BedrockEmotePlayback.KEY.matches(event)) {
            onClose();
            return true;
        }
        if (event.key() >= GLFW.GLFW_KEY_1 && event.key() <= GLFW.GLFW_KEY_4) {
            // Key 1 plays slot 0, and key 4 plays slot 3.
            BedrockEmotePlayback.play(event.key() - GLFW.GLFW_KEY_1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractRenderState(@NonNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        graphics.centeredText(font, title, width / 2, 12, -1);
        // Failure takes precedence over loading. When neither applies, no status line is drawn.
        String status = BedrockEmotePlayback.failed()
                ? "bedrock_emote.viafabricplus.failed"
                : BedrockEmotePlayback.loading() ? "bedrock_emote.viafabricplus.loading" : null;
        if (status != null)
            graphics.centeredText(font, Component.translatable(status), width / 2, height - 42, -1);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
