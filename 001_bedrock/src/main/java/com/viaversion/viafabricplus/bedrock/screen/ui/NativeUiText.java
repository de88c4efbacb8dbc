/*
 * Turns chat components into wrapped lines for native UI tooltips and labels. Text is first split
 * into paragraphs at newlines, with each run keeping its style, and then the font wraps each
 * paragraph. Tooltips treat carriage returns as breaks. Labels stop at a NUL character and record
 * each line's ending style, so a truncated line can end in a matching ellipsis.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;
import net.draberia.viabedrock.api.util.TextUtil;

public final class NativeUiText {
    private NativeUiText() {
    }

    /**
     * A paragraph that wraps to nothing still yields one empty line, so blank lines in the text
     * survive; the returned list is immutable.
     */
    public static List<FormattedCharSequence> tooltipLines(final Font font, final Component text, final int width) {
        final List<FormattedCharSequence> result = new ArrayList<>();
        for (final Component paragraph : paragraphs(text)) {
            final List<FormattedCharSequence> wrapped = font.split(paragraph, width);
            if (wrapped.isEmpty()) {
                result.add(FormattedCharSequence.EMPTY);
            } else {
                result.addAll(wrapped);
            }
        }
        return List.copyOf(result);
    }

    public static List<FormattedCharSequence> hoverTextLines(final Font font, final NativeUiScene.Node node, final int screenWidth) {
        // A serialized component takes precedence over the plain hover_text string, and getOrThrow
        // throws if either fails to parse.
        final Component text = node.properties().has("hover_text_component")
            ? ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, node.properties().get("hover_text_component")).getOrThrow()
            : component(node.string("hover_text", ""));
        final int maximum = Math.round(node.number("hover_text_max_width", 0.0F));
        // A positive maximum caps the width at 16 less than the screen width and never below 1;
        // for example, max 200 on a screen 150 wide gives 134. Otherwise the wrap width is
        // unbounded.
        final int wrapWidth = maximum > 0 ? Math.max(1, Math.min(maximum, screenWidth - 16)) : Integer.MAX_VALUE;
        return tooltipLines(font, text, wrapWidth);
    }

    /**
     * Works like tooltipLines, but splits without carriage-return handling and pairs each line
     * with the style in effect where it ends.
     */
    static List<Line> labelLines(final Font font, final Component text, final int width) {
        final List<Line> result = new ArrayList<>();
        for (final Component paragraph : labelParagraphs(text)) {
            final List<FormattedCharSequence> wrapped = font.split(paragraph, width);
            // Paragraphs are built as an empty root with one styled sibling per run, so the last
            // sibling holds the style at the paragraph's end.
            final Style ending = paragraph.getSiblings().isEmpty()
                ? paragraph.getStyle()
                : paragraph.getSiblings().getLast().getStyle();
            if (wrapped.isEmpty()) {
                result.add(new Line(FormattedCharSequence.EMPTY, ending));
            }
            for (int i = 0; i < wrapped.size(); i++) {
                final FormattedCharSequence line = wrapped.get(i);
                final Style[] style = new Style[]{ending};
                // For every line but the last, the ending is the style of its final code point,
                // found by visiting the whole line. The last line keeps the paragraph's ending
                // style, which also covers an empty trailing run.
                if (i + 1 < wrapped.size()) {
                    line.accept((index, current, codePoint) -> {
                        style[0] = current;
                        return true;
                    });
                }
                result.add(new Line(line, style[0]));
            }
        }
        return List.copyOf(result);
    }

    record Line(FormattedCharSequence text, Style ending) {
        /**
         * Fits the text plus a "..." marker in the ending style into width. Glyphs are kept from
         * the start until the next one would overflow, and then the marker follows. If the marker
         * alone is wider than width, the result is empty.
         */
        FormattedCharSequence ellipsis(final Font font, final int width) {
            final FormattedCharSequence marker = FormattedCharSequence.forward("...", ending);
            final float markerWidth = font.getSplitter().stringWidth(marker);
            if (markerWidth > width) return FormattedCharSequence.EMPTY;
            final List<FormattedCharSequence> parts = new ArrayList<>();
            final float[] remaining = new float[]{width - markerWidth};
            text.accept((index, style, codePoint) -> {
                final FormattedCharSequence glyph = FormattedCharSequence.codepoint(codePoint, style);
                final float advance = font.getSplitter().stringWidth(glyph);
                if (advance > remaining[0]) return false;
                remaining[0] -= advance;
                parts.add(glyph);
                return true;
            });
            parts.add(marker);
            return FormattedCharSequence.composite(parts);
        }
    }

    static List<Component> labelParagraphs(final Component text) {
        return paragraphs(text, false);
    }

    static List<Component> paragraphs(final Component text) {
        return paragraphs(text, true);
    }

    /**
     * Splits at \n, keeping each run's style on its piece. With normalization, \r also breaks and
     * a \n right after it is skipped even across runs, so "a\r\nb" gives two paragraphs, not
     * three. Without normalization, a NUL ends the text: the run so far is kept and visiting
     * stops. The result always has at least one paragraph, since the last one is added after
     * visiting.
     */
    private static List<Component> paragraphs(final Component text, final boolean normalizeCarriageReturns) {
        final List<Component> lines = new ArrayList<>();
        final MutableComponent[] current = new MutableComponent[]{Component.empty()};
        final boolean[] carriageReturn = new boolean[]{false};
        text.visit((style, value) -> {
            final StringBuilder run = new StringBuilder();
            for (int i = 0; i < value.length(); i++) {
                final char character = value.charAt(i);
                if (!normalizeCarriageReturns && character == '\0') {
                    current[0].append(Component.literal(run.toString()).withStyle(style));
                    return Optional.of(Boolean.TRUE);
                }
                if (normalizeCarriageReturns && carriageReturn[0] && character == '\n') {
                    carriageReturn[0] = false;
                    continue;
                }
                carriageReturn[0] = normalizeCarriageReturns && character == '\r';
                if (character == '\n' || normalizeCarriageReturns && character == '\r') {
                    current[0].append(Component.literal(run.toString()).withStyle(style));
                    run.setLength(0);
                    lines.add(current[0]);
                    current[0] = Component.empty();
                } else {
                    run.append(character);
                }
            }
            current[0].append(Component.literal(run.toString()).withStyle(style));
            return Optional.empty();
        }, Style.EMPTY);
        lines.add(current[0]);
        return List.copyOf(lines);
    }

    /**
     * Converts a legacy string to component JSON with TextUtil.stringToJson and decodes it,
     * throwing if decoding fails.
     */
    public static Component component(final String text) {
        return ComponentSerialization.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(TextUtil.stringToJson(text))).getOrThrow();
    }
}
