/*
 * Keeps one string, a cursor offset and a scroll row, and rebuilds the wrapped line list from the
 * text and the widget width each time it needs it. Typing and editing keys go through replace,
 * which enforces maxLength, moves the cursor and tells the responder; reveal then scrolls so the
 * cursor's line stays in view. Arrow keys, clicks and drawing all map between cursor offsets and
 * that same Line list. The widget starts as a 1 by 1 box at the origin, so configure must set its
 * bounds before wrapping and scrolling mean anything.
 */
package com.viaversion.viafabricplus.bedrock.screen.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * A text box for edit boxes with enabled_newline: Return adds a line, the text wraps to the box
 * width, and the wheel scrolls through the lines.
 */
public abstract class NativeUiMultilineInput extends AbstractWidget {
    private static final int BACKSPACE = 42;
    private static final int DELETE = 76;
    private static final int HOME = 74;
    private static final int END = 77;
    private static final int RIGHT = 79;
    private static final int LEFT = 80;
    private static final int DOWN = 81;
    private static final int UP = 82;
    private final Font font;
    private final String placeholder;
    private final int maxLength;
    private final Consumer<String> responder;
    private String text;
    /**
     * Offset into text from 0 to text.length(), placed before the character at that offset.
     */
    private int cursor;
    /**
     * Index of the first wrapped line drawn, kept between 0 and maximumScroll().
     */
    private int scroll;
    private boolean editable = true;
    private int color = 0xFFFFFFFF;
    private boolean shadow;

    protected NativeUiMultilineInput(final Font font, final Component message, final String text, final String placeholder,
                                     final int maxLength, final Consumer<String> responder) {
        super(0, 0, 1, 1, message);
        this.font = font;
        this.placeholder = placeholder;
        this.maxLength = maxLength;
        this.responder = responder;
        // Longer starting text is cut so text.length() never exceeds maxLength from the start, and
        // replace keeps it that way: with maxLength 5, "abcdefg" becomes "abcde" with the cursor
        // at 5.
        this.text = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.cursor = this.text.length();
    }

    public void configure(final NativeUiLayout.Rect bounds, final int color, final boolean shadow) {
        // setRectangle takes width, height, x, y; the size is rounded and kept at least 1 so
        // wrapping always has a width to fit against.
        this.setRectangle(Math.max(1, Math.round(bounds.width())), Math.max(1, Math.round(bounds.height())), Math.round(bounds.x()), Math.round(bounds.y()));
        this.color = color;
        this.shadow = shadow;
        // A new size can change the line count or the rows that fit, so the old scroll is pulled
        // back into range.
        this.scroll = Math.clamp(this.scroll, 0, this.maximumScroll());
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public String getValue() {
        return this.text;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // Returning false for an unfocused or read-only box, or a character chat does not allow,
        // leaves the event for other handlers.
        if (!this.editable || !this.isFocused() || !event.isAllowedChatCharacter()) return false;
        this.insert(event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.editable || !this.isFocused()) return false;
        if (event.isConfirmation()) {
            this.insert("\n");
            return true;
        }
        switch (event.key()) {
            case BACKSPACE -> {
                // At offset 0 nothing is removed, but the key still counts as handled.
                if (this.cursor > 0) this.replace(this.cursor - 1, this.cursor, "");
            }
            case DELETE -> {
                if (this.cursor < this.text.length()) this.replace(this.cursor, this.cursor + 1, "");
            }
            case LEFT -> this.cursor = Math.max(0, this.cursor - 1);
            case RIGHT -> this.cursor = Math.min(this.text.length(), this.cursor + 1);
            // Goes to the start of the paragraph, not of the wrapped line: in "ab\ncd" with the
            // cursor at 4, lastIndexOf finds 2 and the cursor becomes 3; with no earlier newline,
            // -1 + 1 gives 0.
            case HOME -> this.cursor = this.text.lastIndexOf('\n', this.cursor - 1) + 1;
            case END -> {
                // Searching from the cursor itself means a cursor already sitting on a newline
                // stays put.
                final int end = this.text.indexOf('\n', this.cursor);
                this.cursor = end < 0 ? this.text.length() : end;
            }
            case UP, DOWN -> this.moveLine(event.key() == UP ? -1 : 1);
            default -> {
                // Unhandled keys return false without scrolling.
                return false;
            }
        }
        this.reveal();
        return true;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        // Clicking a line puts the cursor at its end.
        final List<Line> lines = this.lines();
        final int index = Math.clamp(this.scroll + (int) ((event.y() - this.getY()) / this.font.lineHeight), 0, lines.size() - 1);
        this.cursor = lines.get(index).end;
    }

    @Override
    public boolean mouseScrolled(final double x, final double y, final double horizontal, final double vertical) {
        if (!this.visible || !this.isMouseOver(x, y) || this.maximumScroll() == 0) return false;
        // Moves one line per wheel event whatever its size; a positive vertical value scrolls
        // toward the top.
        this.scroll = Math.clamp(this.scroll - (int) Math.signum(vertical), 0, this.maximumScroll());
        return true;
    }

    private void insert(final String value) {
        this.replace(this.cursor, this.cursor, value);
    }

    /**
     * Edits that would pass the maximum length are dropped whole.
     */
    private void replace(final int start, final int end, final String value) {
        // An edit that would pass maxLength is dropped whole, leaving text, cursor and responder
        // untouched.
        final String next = this.text.substring(0, start) + value + this.text.substring(end);
        if (next.length() > this.maxLength) return;
        this.text = next;
        this.cursor = start + value.length();
        this.responder.accept(next);
        this.reveal();
    }

    private void moveLine(final int direction) {
        final List<Line> lines = this.lines();
        final int current = this.lineOf(lines);
        final int target = Math.clamp(current + direction, 0, lines.size() - 1);
        // Keeps the column relative to the line start and clamps it to the target line's end, so
        // moving from column 7 onto a 3-character line lands at that line's end; on the first or
        // last line the target equals the current line and the cursor stays put.
        final int column = this.cursor - lines.get(current).start;
        this.cursor = Math.min(lines.get(target).start + column, lines.get(target).end);
    }

    private void reveal() {
        final int line = this.lineOf(this.lines());
        final int visible = this.visibleLines();
        if (line < this.scroll) this.scroll = line;
        else if (line >= this.scroll + visible) this.scroll = line - visible + 1;
        this.scroll = Math.clamp(this.scroll, 0, this.maximumScroll());
    }

    private int lineOf(final List<Line> lines) {
        // Picks the last line starting at or before the cursor, so a cursor exactly on a wrap
        // point belongs to the later line, whose start equals the earlier line's end.
        for (int index = lines.size() - 1; index >= 0; index--) if (lines.get(index).start <= this.cursor) return index;
        return 0;
    }

    private int visibleLines() {
        // Only whole rows count, and at least one so a short box still shows its cursor line.
        return Math.max(1, this.getHeight() / this.font.lineHeight);
    }

    private int maximumScroll() {
        // Calls lines(), so every call rewraps the whole text.
        return Math.max(0, this.lines().size() - this.visibleLines());
    }

    /**
     * The text split at new lines and wrapped to the widget width, as offsets into the text.
     */
    private List<Line> lines() {
        final List<Line> lines = new ArrayList<>();
        int start = 0;
        // Every paragraph adds at least one Line because of the do-while, so empty text gives
        // Line(0, 0) and "ab\n" gives Line(0, 2) then an empty Line(3, 3).
        while (true) {
            final int newline = this.text.indexOf('\n', start);
            final int paragraphEnd = newline < 0 ? this.text.length() : newline;
            int lineStart = start;
            do {
                int lineEnd = lineStart;
                while (lineEnd < paragraphEnd && this.font.width(this.text.substring(lineStart, lineEnd + 1)) <= this.getWidth()) lineEnd++;
                // A character wider than the box still gets a line of its own.
                if (lineEnd == lineStart && lineEnd < paragraphEnd) lineEnd++;
                lines.add(new Line(lineStart, lineEnd));
                lineStart = lineEnd;
            } while (lineStart < paragraphEnd);
            if (newline < 0) return lines;
            // Skipping past the newline keeps newline characters out of every Line's range.
            start = newline + 1;
        }
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float delta) {
        // Widget fade becomes the top byte of the colour.
        final int alpha = Math.round(this.alpha * 255.0F) << 24;
        if (this.text.isEmpty()) {
            // Empty text shows the placeholder in a fixed grey, ignores the configured colour and
            // draws no cursor.
            graphics.text(this.font, this.placeholder, this.getX(), this.getY(), 0x808080 | alpha, this.shadow);
            return;
        }
        final List<Line> lines = this.lines();
        final int line = this.lineOf(lines);
        for (int index = this.scroll; index < Math.min(lines.size(), this.scroll + this.visibleLines()); index++) {
            final Line current = lines.get(index);
            final int y = this.getY() + (index - this.scroll) * this.font.lineHeight;
            // The configured colour's own alpha is replaced by the widget's fade.
            graphics.text(this.font, this.text.substring(current.start, current.end), this.getX(), y, this.color & 0xFFFFFF | alpha, this.shadow);
            if (index == line && this.isFocused() && this.editable) {
                // Cursor x is the pixel width of the line's text up to the cursor; the bar is 1
                // pixel wide, fully opaque, and starts one pixel above the row.
                final int x = this.getX() + this.font.width(this.text.substring(current.start, Math.min(this.cursor, current.end)));
                graphics.fill(x, y - 1, x + 1, y + this.font.lineHeight, this.color | 0xFF000000);
            }
        }
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        this.defaultButtonNarrationText(output);
    }

    /**
     * Half-open offsets into text: start is included, end is not.
     */
    private record Line(int start, int end) {
    }
}
