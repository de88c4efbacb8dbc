/*
 * Plays a level sound from the built-in asset library with captions on and a one-second caption
 * duration. It waits for the caption to show, then checks that the caption is gone once the
 * duration has passed. Captions are read back by rendering into a GuiGraphicsExtractor whose
 * text() collects each line's code points.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionDuration;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BedrockSoundCaptionsTest {

    @Test
    void levelSoundShowsItsCaptionForTheConfiguredDuration() throws Exception {
        final ViaFabricPlusBedrock addon = new ViaFabricPlusBedrock();
        addon.settings().captions().setValue(true);
        // ONE_SECOND sets how long a caption stays; the sleep below is measured against it.
        addon.settings().captionDuration().setValue(CaptionDuration.ONE_SECOND);
        final Minecraft minecraft = Minecraft.getInstance();
        minecraft.level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));

        // bundle.insert at 0, 64, 0 in the test level; no server pack is loaded, so the sound
        // comes from the built-in library.
        BedrockSoundPlayback.playLevel(BedrockBuiltinAssets.load().library(), "bundle.insert", new Vec3(0.0D, 64.0D, 0.0D));
        List<String> shown = List.of();
        // Up to 300 polls at 10 ms, each running queued client tasks before rendering the
        // captions.
        for (int wait = 0; wait < 300 && shown.isEmpty(); wait++) {
            Thread.sleep(10);
            minecraft.runAllTasks();
            shown = captions(minecraft);
        }
        assertEquals(List.of("Item packed"), shown);
        // One second after it was shown, the caption has faded out.
        Thread.sleep(1100);
        // The sleep gives 100 ms of slack past the duration and starts only once the caption was
        // seen, so any polling time before that does not count.
        assertEquals(List.of(), captions(minecraft));
    }

    /**
     * Renders the captions once and returns one string per text() call, in draw order; an empty
     * list means none are showing.
     */
    private static List<String> captions(final Minecraft minecraft) {
        final List<String> lines = new ArrayList<>();
        BedrockSoundCaptions.render(new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 0, 0) {
            @Override
            public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color, final boolean shadow) {
                final StringBuilder line = new StringBuilder();
                text.accept((index, style, codePoint) -> {
                    line.appendCodePoint(codePoint);
                    return true;
                });
                lines.add(line.toString());
            }
        });
        return lines;
    }
}
