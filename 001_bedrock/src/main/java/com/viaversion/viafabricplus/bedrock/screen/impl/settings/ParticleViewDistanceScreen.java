/*
 * Shows a titled screen with one slider that edits a particle view distance setting, plus reset
 * and done buttons in the footer. The slider starts at the setting's value, writes each moved
 * value straight back through set, and relabels itself with the setting's name and percentage.
 */
package com.viaversion.viafabricplus.bedrock.screen.impl.settings;

import com.viaversion.viafabricplus.bedrock.settings.base.ParticleViewDistanceSetting;
import com.viaversion.viafabricplus.screen.base.VFPScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.NonNull;

public final class ParticleViewDistanceScreen extends VFPScreen {
    private final ParticleViewDistanceSetting setting;

    public ParticleViewDistanceScreen(ParticleViewDistanceSetting setting) {
        super(setting.name(), true);
        this.setting = setting;
    }

    @Override
    protected void init() {
        super.init();
        // Caps the slider at 300 pixels and keeps a 20 pixel margin on each side of narrow
        // windows. For example, a window 250 wide gives a slider 210 wide at x = 20.
        final var width = Math.min(300, this.width - 40);
        this.addRenderableWidget(new DistanceSlider((this.width - width) / 2, this.height / 2 - 10, width, setting));
        this.addFooter(
                Button.builder(Component.translatable("controls.reset"), button -> {
                    setting.set(0);
                    // Rebuilding recreates the slider so it starts from the reset value; otherwise
                    // the existing widget would keep showing its old position.
                    this.rebuildWidgets();
                }).build(),
                Button.builder(Component.translatable("gui.done"), button -> this.onClose()).build()
        );
    }

    @Override
    public void extractRenderState(final @NonNull GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        this.renderScreenTitle(graphics);
    }

    private static final class DistanceSlider extends AbstractSliderButton {
        private final ParticleViewDistanceSetting setting;

        private DistanceSlider(int x, int y, int width, ParticleViewDistanceSetting setting) {
            super(x, y, width, 20, Component.empty(), setting.value());
            this.setting = setting;
            // The label is built only after the field is assigned, because updateMessage reads
            // setting.
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable("options.generic_value", setting.name(), setting.percentage()));
        }

        @Override
        protected void applyValue() {
            setting.set((float) value);
        }
    }
}
