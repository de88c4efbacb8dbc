package com.viaversion.viafabricplus.bedrock.render.oreui;

import java.util.ArrayList;
import java.util.List;

public record OreUiLines(List<Line> lines, float width, float height) {
    public enum Alignment {LEFT, RIGHT, CENTER}

    public enum OverflowWrap {NORMAL, BREAK_WORD, ANYWHERE}

    public enum WhiteSpace {
        NORMAL,
        NO_WRAP,
        PRE,
        PRE_WRAP,
    }

    public record Fragment(int start, int end, int font, float x, float baseline, float width, float height) {}

    public OreUiLines {
        lines = List.copyOf(lines);
    }

    public record Line(
            int start,
            int end,
            float x,
            float baseline,
            float width,
            float height,
            boolean hardBreak,
            List<Fragment> fragments
    ) {
        public Line(int start, int end, float x, float baseline, float width, float height, boolean hardBreak) {
            this(start, end, x, baseline, width, height, hardBreak,
                    start == end && !hardBreak
                            ? List.of()
                            : List.of(new Fragment(start, end, 1, x, baseline, width, height)));
        }

        public Line {
            fragments = List.copyOf(fragments);
        }

    }

    public static OreUiLines layout(
            int[] widthScalars,
            float[] advances,
            OreUiFont.LineMetrics metrics,
            float width,
            float indent,
            float letterSpacing,
            WhiteSpace whitespace,
            OverflowWrap overflow,
            Alignment alignment,
            boolean fillWidth
    ) {
        return layout(
                widthScalars,
                advances,
                new int[widthScalars.length],
                List.of(new Font(1, metrics)),
                width,
                indent,
                letterSpacing,
                whitespace,
                overflow,
                alignment,
                fillWidth
        );
    }

    public static OreUiLines layout(
            int[] widthScalars,
            float[] advances,
            int[] fontMap,
            List<Font> supplied,
            float width,
            float indent,
            float letterSpacing,
            WhiteSpace whitespace,
            OverflowWrap overflow,
            Alignment alignment,
            boolean fillWidth
    ) {
        return layout(
                widthScalars,
                advances,
                fontMap,
                supplied,
                width,
                indent,
                letterSpacing,
                whitespace,
                overflow,
                alignment,
                fillWidth,
                0F
        );
    }

    public static OreUiLines layout(
            int[] widthScalars,
            float[] advances,
            int[] fontMap,
            List<Font> supplied,
            float width,
            float indent,
            float letterSpacing,
            WhiteSpace whitespace,
            OverflowWrap overflow,
            Alignment alignment,
            boolean fillWidth,
            float trailing
    ) {
        var fonts = List.copyOf(supplied);
        if (widthScalars.length > 16_384
                || advances.length != widthScalars.length
                || fontMap.length != widthScalars.length
                || fonts.isEmpty()
                || fonts.size() > 32
                || !Float.isFinite(width)
                || width < 0F
                || !Float.isFinite(indent)
                || !Float.isFinite(letterSpacing)
                || !Float.isFinite(trailing)) {
            throw new IllegalArgumentException("Invalid OreUI line bounds");
        }
        for (var font : fonts) {
            var metrics = font.metrics;
            if (!Float.isFinite(metrics.baselineOffset())
                    || !Float.isFinite(metrics.advance())
                    || metrics.advance() < 0F) {
                throw new IllegalArgumentException("Invalid OreUI line metrics");
            }
        }
        var tracked = new float[advances.length + 1];
        for (var index = 0; index < advances.length; index++) {
            if (!Float.isFinite(advances[index])
                    || fontMap[index] < 0
                    || fontMap[index] >= fonts.size()) {
                throw new IllegalArgumentException("Invalid OreUI character advance or font");
            }
            var separator = index < advances.length - 1 ? letterSpacing : 0F;
            tracked[index] = advances[index] + separator;
            if (!Float.isFinite(tracked[index])) {
                throw new IllegalArgumentException("Invalid OreUI tracked advance");
            }
        }
        var builder = new Builder(
                widthScalars,
                fontMap,
                fonts,
                width,
                indent,
                whitespace
        );

        while (builder.index <= widthScalars.length) {
            var scalar = builder.index == widthScalars.length ? '\n' : widthScalars[builder.index];
            var breakingSpace = breaking(scalar);
            var hardBreak = newline(scalar);
            var word = !breakingSpace
                    && !hardBreak
                    && scalar != '\r';
            var fontSplit = (word || breakingSpace)
                    && builder.fontAt(builder.index).identity != builder.font;
            if (word && builder.wordStart < 0) {
                builder.wordStart = builder.index;
            }
            var characterWidth = builder.wordWidth(tracked);
            var breakLongWord = overflow == OverflowWrap.BREAK_WORD
                    && characterWidth > width;
            if (breakingSpace
                    || hardBreak
                    || breakLongWord
                    || overflow == OverflowWrap.ANYWHERE
                    || fontSplit) {
                if (builder.wordStart >= 0) {
                    var candidate = builder.currentWidth + builder.pendingSpace + characterWidth;
                    if (builder.remaining < builder.x + candidate
                            && (whitespace == WhiteSpace.NORMAL
                            || whitespace == WhiteSpace.PRE_WRAP)) {
                        builder.flushLine(false);
                        builder.start = builder.wordStart;
                        builder.end = builder.index;
                        builder.currentWidth = characterWidth;
                        builder.refreshFont();
                    } else {
                        builder.currentWidth = candidate;
                        builder.end = builder.index;
                        builder.pendingSpace = 0F;
                    }
                    if (breakLongWord && builder.end - builder.start > 1) {
                        builder.end--;
                        builder.currentWidth -= tracked[builder.index - 1];
                        builder.flushLine(false);
                        builder.index--;
                        var retry = widthScalars[builder.index];
                        if (!breaking(retry)
                                && retry != '\r'
                                && retry != '\n') {
                            builder.wordStart = builder.index;
                        }
                        builder.index++;
                        continue;
                    }
                }
                if (word) {
                    builder.wordStart = builder.index;
                } else {
                    builder.wordStart = -1;
                    if (breakingSpace) {
                        builder.pendingSpace += tracked[builder.index];
                    }
                }
                if (fontSplit) {
                    builder.flushFragment(false);
                }
                if (hardBreak) {
                    builder.flushLine(true);
                }
            }

            builder.index++;
        }

        if (Math.abs(trailing) > 0.001F) {
            for (var index = 0; index < builder.lines.size(); index++) {
                var line = builder.lines.get(index);
                var base = index == 0 ? width - indent : width;
                var available = base > line.width
                        ? base
                        : line.width;
                var adjusted = line.width + trailing;
                if (adjusted > available) adjusted = available;
                builder.lines.set(index, new Line(
                        line.start,
                        line.end,
                        line.x,
                        line.baseline,
                        adjusted,
                        line.height,
                        line.hardBreak,
                        line.fragments
                ));
            }
        }
        var measuredWidth = 0F;
        var softWrapped = false;
        for (var index = 0; index < builder.lines.size(); index++) {
            var line = builder.lines.get(index);
            if (index == 0 || line.width > measuredWidth) {
                measuredWidth = line.width;
            }
            if (index < builder.lines.size() - 1 && !line.hardBreak) {
                softWrapped = true;
            }
        }
        var overflowWidth = Math.max(0F, measuredWidth - width);
        var alignWidth = measuredWidth < width
                && fillWidth
                && softWrapped
                ? width
                : measuredWidth;
        var aligned = new ArrayList<Line>(builder.lines.size());
        for (var line : builder.lines) {
            var offset = 0F;
            if (!line.fragments.isEmpty()
                    && alignment != Alignment.LEFT
                    && Math.abs(line.width - alignWidth) > 0.001F) {
                offset = Math.max(0F, alignWidth - overflowWidth - line.width);
                if (alignment == Alignment.CENTER) {
                    offset *= 0.5F;
                }
            }
            if (offset == 0F) {
                aligned.add(line);
                continue;
            }
            var shifted = new ArrayList<Fragment>(line.fragments.size());
            for (var fragment : line.fragments) {
                shifted.add(new Fragment(
                        fragment.start,
                        fragment.end,
                        fragment.font,
                        offset + fragment.x,
                        fragment.baseline,
                        fragment.width,
                        fragment.height
                ));
            }
            aligned.add(new Line(
                    line.start,
                    line.end,
                    offset + line.x,
                    line.baseline,
                    line.width,
                    line.height,
                    line.hardBreak,
                    shifted
            ));
        }
        return new OreUiLines(aligned, measuredWidth, builder.height);
    }

    private static boolean breaking(int scalar) {
        return scalar == ' '
                || scalar == '\t'
                || scalar == '\u000B'
                || scalar == '\f'
                || scalar == '\u0000';
    }

    private static boolean newline(int scalar) {
        return scalar == '\n';
    }

    private static final class Builder {
        private final List<Line> lines = new ArrayList<>();
        private final List<Fragment> fragments = new ArrayList<>();
        private final int[] scalars;
        private final int[] fontMap;
        private final List<Font> fonts;
        private final float width;
        private final float indent;
        private final WhiteSpace whitespace;
        private int wordStart = -1;
        private int index;
        private int start;
        private int end;
        private int font;
        private int measuredStart = -1;
        private int measuredEnd;
        private float measuredWidth;
        private float remaining;
        private float currentWidth;
        private float pendingSpace;
        private float height;
        private float x;
        private float baseline;
        private float fragmentHeight;
        private float rowWidth;
        private float rowHeight;

        private Builder(
                int[] scalars,
                int[] fontMap,
                List<Font> fonts,
                float width,
                float indent,
                WhiteSpace whitespace
        ) {
            this.scalars = scalars;
            this.fontMap = fontMap;
            this.fonts = fonts;
            this.width = width;
            this.indent = indent;
            this.whitespace = whitespace;
            remaining = width - indent;
            if (!refreshFont() && scalars.length == 0) {
                var fallback = fonts.stream()
                        .filter(value -> value.identity != 0)
                        .findFirst()
                        .orElseThrow(() -> new IllegalArgumentException("No OreUI font for an empty line"));
                font = fallback.identity;
                baseline = fallback.metrics.baselineOffset();
                fragmentHeight = fallback.metrics.advance();
                fragments.add(new Fragment(0, 0, font, 0F, baseline, 0F, fragmentHeight));
            }
        }

        private Font fontAt(int index) {
            return fonts.get(index < fontMap.length ? fontMap[index] : 0);
        }

        private boolean refreshFont() {
            var selected = fontAt(start);
            if (selected.identity == font) return false;
            font = selected.identity;
            baseline = height + selected.metrics.baselineOffset();
            fragmentHeight = selected.metrics.advance();
            return true;
        }

        private float wordWidth(float[] trackedAdvances) {
            if (wordStart < 0) {
                return trackedAdvances[index];
            }
            if (measuredStart != wordStart || measuredEnd > index) {
                measuredStart = wordStart;
                measuredEnd = wordStart;
                measuredWidth = 0F;
            }
            while (measuredEnd < index) {
                measuredWidth += trackedAdvances[measuredEnd++];
            }
            return measuredWidth;
        }

        private void flushFragment(boolean hardBreak) {
            var fragmentEnd = wordStart < 0 ? index : wordStart;
            var advanced = end < fragmentEnd;
            if (advanced) {
                end = fragmentEnd;
            }
            if (start == end && !hardBreak) {
                return;
            }
            if (advanced
                    && (whitespace == WhiteSpace.PRE
                    || whitespace == WhiteSpace.PRE_WRAP)) {
                currentWidth += Math.min(
                        Math.max(0F, remaining - currentWidth),
                        Math.max(0F, pendingSpace)
                );
            }
            if (hardBreak && index != scalars.length) {
                end++;
            }
            fragments.add(new Fragment(
                    start,
                    end,
                    font,
                    x,
                    baseline,
                    currentWidth,
                    fragmentHeight
            ));
            rowHeight = Math.max(rowHeight, fragmentHeight);
            rowWidth += currentWidth;
            start = end;
            x += currentWidth;
            currentWidth = 0F;
            refreshFont();
        }

        private void flushLine(boolean hardBreak) {
            flushFragment(hardBreak);
            if (indent == 0F && fragments.isEmpty()) {
                return;
            }
            if (fragments.isEmpty()) {
                lines.add(new Line(
                        0,
                        0,
                        0F,
                        0F,
                        rowWidth,
                        rowHeight,
                        hardBreak,
                        List.of()
                ));
            } else {
                var first = fragments.getFirst();
                var last = fragments.getLast();
                lines.add(new Line(
                        first.start,
                        last.end,
                        first.x,
                        first.baseline,
                        rowWidth,
                        rowHeight,
                        hardBreak,
                        fragments
                ));
            }
            height += rowHeight;
            fragments.clear();
            rowWidth = 0F;
            rowHeight = 0F;
            x = 0F;
            baseline = height + fontAt(start).metrics.baselineOffset();
            pendingSpace = 0F;
            remaining = width;
        }
    }

    public record Font(int identity, OreUiFont.LineMetrics metrics) {
    }
}
