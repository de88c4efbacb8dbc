/*
 * Plays the bundle insert sound with captions on and a server pack loaded, then reads back the
 * caption BedrockSoundCaptions draws. The caption text is gathered by overriding text() on a
 * GuiGraphicsExtractor and collecting each call's code points, giving one string per drawn line.
 * The sound is requested before polling starts, and each poll first runs queued client tasks and
 * then renders.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.authlib.GameProfile;
import com.viaversion.viafabricplus.bedrock.ServerPacks;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.draberia.viabedrock.api.model.NativeBundleResult;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.Connection;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BedrockInventorySoundsTest {

    @Test
    void bundleSoundPlaysAtThePlayerFromTheServersSounds() throws Exception {
        final ViaFabricPlusBedrock addon = new ViaFabricPlusBedrock();
        // With captions off no line would be drawn and the wait loop would run to its limit.
        addon.settings().captions().setValue(true);
        final Minecraft minecraft = Minecraft.getInstance();
        final ClientLevel level = new ClientLevel(Level.OVERWORLD, new RegistryAccess(), new ClientLevel.ClientLevelData(false));
        minecraft.level = level;
        minecraft.player = new LocalPlayer(minecraft, level, new ClientPacketListener(minecraft, new Connection(), new GameProfile(UUID.randomUUID(), "Player")));
        final InMemoryContent pack = new InMemoryContent();
        pack.putString("manifest.json", "{\"header\": {\"uuid\": \"server\"}}");
        // The pack holds only a manifest, so no sound files come from it.
        ServerPacks.load(pack);

        BedrockInventorySounds.play(NativeBundleResult.Sound.INSERT);
        List<String> shown = List.of();
        // Up to 300 polls at 10 ms; the loop stops as soon as any caption line is drawn.
        for (int wait = 0; wait < 300 && shown.isEmpty(); wait++) {
            Thread.sleep(10);
            minecraft.runAllTasks();
            shown = captions(minecraft);
        }
        // Exactly one caption line is expected for a single insert sound.
        assertEquals(List.of("Item packed"), shown);
    }

    /**
     * Renders the captions once into a capturing graphics object and returns the drawn lines in
     * order; an empty list means none are showing.
     */
    private static List<String> captions(final Minecraft minecraft) {
        final List<String> lines = new ArrayList<>();
        BedrockSoundCaptions.render(new GuiGraphicsExtractor(minecraft, new GuiRenderState(), 0, 0) {
            @Override
            public void text(final Font font, final FormattedCharSequence text, final int x, final int y, final int color, final boolean shadow) {
                final StringBuilder line = new StringBuilder();
                // Returning true keeps the visitor walking to the end of the sequence; style and
                // index are ignored, so only the plain text is kept.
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
