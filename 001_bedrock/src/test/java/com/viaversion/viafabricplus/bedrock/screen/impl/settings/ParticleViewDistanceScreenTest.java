/*
 * Checks the particle view distance screen. Clicking its entry opens the screen, clicking the
 * middle of the slider sets a value above 0, and the reset button brings the value back to 0.
 */
package com.viaversion.viafabricplus.bedrock.screen.impl.settings;

import com.viaversion.viafabricplus.bedrock.settings.base.ParticleViewDistanceSetting;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.MouseButtonEvent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ParticleViewDistanceScreenTest {

    @Test
    void sliderSetsTheDistanceAndResetClearsIt() {
        final ParticleViewDistanceSetting setting = new ParticleViewDistanceSetting();
        final Minecraft minecraft = Minecraft.getInstance();
        // The test starts and ends with no screen, so the assertion below sees only the screen
        // this entry opened.
        minecraft.setScreenAndShow(null);
        new ParticleViewDistanceEntry(setting).mappedMouseClicked();
        final ParticleViewDistanceScreen screen = assertInstanceOf(ParticleViewDistanceScreen.class, minecraft.gui.screen());
        final AbstractWidget slider = screen.children().stream().filter(AbstractSliderButton.class::isInstance).map(AbstractWidget.class::cast).findFirst().orElseThrow();
        // The midpoint of the slider must map to a positive distance.
        screen.mouseClicked(new MouseButtonEvent(slider.getX() + slider.getWidth() / 2.0, slider.getY() + 5, 1), false);
        assertTrue(setting.value() > 0.0F);

        // The reset button is found by its message text, controls.reset.
        final AbstractWidget reset = screen.children().stream().map(AbstractWidget.class::cast)
            .filter(widget -> widget.getMessage().getString().equals("controls.reset")).findFirst().orElseThrow();
        screen.mouseClicked(new MouseButtonEvent(reset.getX() + 5, reset.getY() + 5, 1), false);
        assertEquals(0.0F, setting.value());
        minecraft.setScreenAndShow(null);
    }
}
