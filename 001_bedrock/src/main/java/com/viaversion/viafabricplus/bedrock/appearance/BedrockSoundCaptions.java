/*
 * Shows Bedrock sound captions as a HUD overlay. Both accept overloads lead into submit. On the
 * calling thread, submit checks the settings and works out the caption's direction from the sound
 * source, the player's position and the listener's orientation. It then resolves the caption text
 * on a single background thread. The result goes back to the client thread into the shared
 * SoundCaptions state only if GENERATION is unchanged, so a clear discards earlier lookups. render
 * advances that state on every frame and draws the visible captions inside a clipped viewport.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.mojang.blaze3d.audio.ListenerTransform;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;
import com.viaversion.viafabricplus.bedrock.settings.base.CaptionPosition;
import com.viaversion.viafabricplus.bedrock.settings.impl.BedrockSettings;
import com.viaversion.viaversion.api.minecraft.BlockPosition;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.phys.Vec3;
import net.draberia.viabedrock.api.model.SoundCaptions;
import net.draberia.viabedrock.api.model.SoundCaptions.Caption;
import net.draberia.viabedrock.api.model.SoundCaptions.Direction;
import net.draberia.viabedrock.api.model.SoundPlaybackMessage;
import net.draberia.viabedrock.protocol.model.Position3f;

public final class BedrockSoundCaptions {
    private static final SoundCaptions STATE = new SoundCaptions();
    private static final AtomicLong GENERATION = new AtomicLong();
    /**
     * One worker and a queue of 256 lookups; once the queue is full, DiscardPolicy silently drops
     * new lookups instead of blocking or throwing.
     */
    private static final ThreadPoolExecutor LOOKUP = new ThreadPoolExecutor(
            1,
            1,
            0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(256),
            Thread.ofPlatform().daemon().name("Bedrock caption lookup").factory(),
            new ThreadPoolExecutor.DiscardPolicy()
    );

    private BedrockSoundCaptions() {
    }

    @FunctionalInterface
    private interface CaptionLookup {
        /**
         * May perform IO; returning null means the sound has no caption.
         */
        BedrockServerSounds.Caption caption(String language) throws IOException;
    }

    static void accept(final SoundPlaybackMessage.Play sound, final ListenerTransform listener) {
        // Positions arrive in eighths of a block, so an x of 20 becomes 2.5.
        final BlockPosition eighths = sound.sound().positionEighths();
        submit(
                sound.sound().name(),
                sound.sound().volume(),
                new Position3f(eighths.x() / 8f, eighths.y() / 8f, eighths.z() / 8f),
                listener,
                language -> BedrockServerSounds.caption(sound, language)
        );
    }

    static void accept(
            final BedrockResourceLibrary resources,
            final BedrockResourceLibrary.LevelSound sound,
            final Position3f source,
            final ListenerTransform listener
    ) {
        submit(sound.name(), sound.volume(), source, listener, language -> {
            // The caption is the definition's subtitle key translated into the client language;
            // with no definition or an empty subtitle there is no caption.
            final BedrockSoundEvent event = resources.soundDefinition(sound.name());
            if (event == null || event.subtitle().isEmpty()) return null;
            final String key = event.subtitle();
            return new BedrockServerSounds.Caption(key, resources.translate(key, language));
        });
    }

    private static void submit(
            final String name,
            final float volume,
            final Position3f source,
            final ListenerTransform listener,
            final CaptionLookup lookup
    ) {
        final Minecraft client = Minecraft.getInstance();
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        // The negated comparison also rejects a NaN volume, because NaN > 0 is false.
        if (!settings.captions().isActive() || !(volume > 0.0F) || name.isEmpty()) return;

        final boolean ambientDisabled = settings.hideAmbientCaptions().isActive();
        final int lifetime = settings.captionDuration().value().millis();
        final String language = client.options.languageCode;
        // With no player, the direction is measured from the origin.
        final Position3f player = client.player == null
                ? Position3f.ZERO
                : position(client.player.position());
        final Direction direction = SoundCaptions.direction(
                source,
                player,
                position(listener.forward()),
                position(listener.up()),
                false
        );
        // The generation is captured at submission, so the client-thread check can tell whether
        // clear ran in between.
        final long generation = GENERATION.get();
        LOOKUP.execute(() -> {
            try {
                final BedrockServerSounds.Caption caption = lookup.caption(language);
                if (caption == null || !SoundCaptions.admits(name, caption.key(), volume, true, ambientDisabled)) return;
                client.execute(() -> {
                    // Results are dropped after a clear, or when no level is loaded any more.
                    if (GENERATION.get() != generation || client.level == null) return;
                    STATE.refresh(caption.text(), direction, false, lifetime);
                });
            } catch (final Exception error) {
                ViaFabricPlusBedrock.impl().logger().warn("Could not load Bedrock sound caption {}", name, error);
            }
        });
    }

    private static Position3f position(final Vec3 vector) {
        return new Position3f((float) vector.x, (float) vector.y, (float) vector.z);
    }

    public static void clear() {
        GENERATION.incrementAndGet();
        // Clearing the queue drops lookups that have not started; a lookup already running still
        // finishes, but the generation check rejects its result.
        LOOKUP.getQueue().clear();
        STATE.clear();
    }

    public static void render(final GuiGraphicsExtractor graphics) {
        // Time is advanced before the early returns, so captions keep ageing while the HUD is
        // hidden.
        STATE.advance(System.nanoTime());
        final Minecraft client = Minecraft.getInstance();
        final BedrockSettings settings = ViaFabricPlusBedrock.impl().settings();
        if (client.level == null || client.gui.hud.isHidden() || !settings.captions().isActive()) return;
        final List<Caption> visible = STATE.visible(settings.hideOwnCaptions().isActive());
        if (visible.isEmpty()) return;

        // Caption viewport: 30% of the overlay size with 50-pixel insets.
        final int rowWidth = Math.max(1, (int) (graphics.guiWidth() * 0.3f));
        // Rows are right-aligned: a 400-pixel-wide overlay gives a rowWidth of 120 and an x of 400
        // - 120 - 50 = 230.
        final int x = graphics.guiWidth() - rowWidth - 50;
        final int viewportHeight = (int) (graphics.guiHeight() * 0.3f);
        final Font font = client.font;
        // Line height adds the chat line-spacing option plus 2 pixels of padding.
        final int lineHeight = font.lineHeight + (int) (font.lineHeight * client.options.chatLineSpacing().get()) + 2;
        final List<Row> rows = new ArrayList<>();
        int totalHeight = 0;
        for (final Caption caption : visible) {
            // The wrap width leaves 18 pixels for the direction arrows, and a row is at least one
            // line high.
            final List<FormattedCharSequence> lines = font.split(Component.literal(caption.text()), Math.max(1, rowWidth - 18));
            final int height = Math.max(1, lines.size()) * lineHeight;
            rows.add(new Row(caption, lines, height));
            totalHeight += height;
        }
        final boolean bottomRight = settings.captionPosition().value() == CaptionPosition.BOTTOM_RIGHT;
        // At the bottom right, the block rises by its height, capped at the viewport: with a
        // height of 300, a viewport of 90 and 40 pixels of rows, top is 300 - 40 - 50 = 210.
        final int top = bottomRight
                ? graphics.guiHeight() - Math.min(totalHeight, viewportHeight) - 50
                : 50;
        // The scissor clips any row that crosses the viewport's bottom, and the loop stops once y
        // passes it.
        graphics.enableScissor(x, top, x + rowWidth, top + viewportHeight);
        int y = top;
        for (final Row row : rows) {
            final float opacity = row.caption.opacity();
            final int alpha = (int) (255.0F * opacity);
            // Nearly transparent rows are not drawn but keep their space, so the other rows do not
            // jump while a caption fades.
            if (alpha < 4) {
                y += row.height;
                if (y >= top + viewportHeight) break;
                continue;
            }
            // The background is black, with its alpha scaled by the text-background opacity
            // option; the text is white at the caption's alpha.
            final int background = (int) (alpha * client.options.textBackgroundOpacity().get()) << 24;
            final int color = (alpha << 24) | 0xFFFFFF;
            graphics.fill(x, y, x + rowWidth, y + row.height, background);
            for (int i = 0; i < row.lines.size(); i++) {
                final FormattedCharSequence line = row.lines.get(i);
                // Each wrapped line is centred horizontally within the row.
                graphics.text(font, line, x + (rowWidth - font.width(line)) / 2, y + i * lineHeight + 1, color, true);
            }
            // Arrows appear only for sounds that are not the player's own, centred vertically, and
            // only for LEFT or RIGHT.
            if (!row.caption.ownSound()) {
                final int arrowY = y + (row.height - font.lineHeight) / 2;
                if (row.caption.direction() == Direction.LEFT) {
                    graphics.text(font, "<", x + 2, arrowY, color, true);
                } else if (row.caption.direction() == Direction.RIGHT) {
                    graphics.text(font, ">", x + rowWidth - font.width(">") - 2, arrowY, color, true);
                }
            }
            y += row.height;
            if (y >= top + viewportHeight) break;
        }
        graphics.disableScissor();
    }

    /**
     * Rows are measured in a first pass, because the bottom-right anchor needs the total height
     * before anything is drawn.
     */
    private record Row(Caption caption, List<FormattedCharSequence> lines, int height) {}
}
