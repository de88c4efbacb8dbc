// Stand-in for the game's net.minecraft.client.gui.components.EditBox.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.PreeditEvent;
import net.minecraft.network.chat.Component;

/** A single-line text field: holds its text and cursor, edits on typed characters and editing keys while focused. */
public class EditBox extends AbstractWidget {
    /**
     * Only these six keys are handled, whereas the game's EditBox also supports selection, Ctrl
     * word moves, select-all, copy, cut and paste.
     */
    private static final int BACKSPACE = 42;
    private static final int DELETE = 76;
    private static final int HOME = 74;
    private static final int END = 77;
    private static final int RIGHT = 79;
    private static final int LEFT = 80;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xFFE0E0E0;
    private int textColorUneditable = 0xFF707070;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(final Font font, final int x, final int y, final int width, final int height, final Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(final Consumer<String> responder) {
        this.responder = responder;
    }

    public void setValue(final String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
        this.cursor = this.value.length();
        this.changed();
    }

    public String getValue() {
        return this.value;
    }

    public void setMaxLength(final int maxLength) {
        this.maxLength = maxLength;
        if (this.value.length() > maxLength) {
            this.value = this.value.substring(0, maxLength);
            this.cursor = Math.min(this.cursor, maxLength);
            this.changed();
        }
    }

    public void setCursorPosition(final int cursor) {
        this.cursor = Math.clamp(cursor, 0, this.value.length());
    }

    public int getCursorPosition() {
        return this.cursor;
    }

    public void setBordered(final boolean bordered) {
        this.bordered = bordered;
    }

    public void setEditable(final boolean editable) {
        this.editable = editable;
    }

    public void setTextColor(final int color) {
        this.textColor = color;
    }

    public void setTextColorUneditable(final int color) {
        this.textColorUneditable = color;
    }

    public void setHint(final Component hint) {
        this.hint = hint;
    }

    /** Inserts text at the cursor, cut to the free length. */
    public void insertText(final String text) {
        // Text goes in exactly as given, whereas the game's EditBox first strips characters not
        // allowed in chat and replaces any selected text.
        final String inserted = text.substring(0, Math.min(text.length(), Math.max(0, this.maxLength - this.value.length())));
        if (inserted.isEmpty()) return;
        this.value = this.value.substring(0, this.cursor) + inserted + this.value.substring(this.cursor);
        this.cursor += inserted.length();
        this.changed();
    }

    private void changed() {
        if (this.responder != null) this.responder.accept(this.value);
    }

    private boolean canEdit() {
        return this.isActive() && this.isFocused() && this.editable;
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        if (!this.canEdit() || !event.isAllowedChatCharacter()) return false;
        this.insertText(event.codepointAsString());
        return true;
    }

    @Override
    public boolean preeditUpdated(final PreeditEvent event) {
        return this.canEdit();
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        if (!this.isActive() || !this.isFocused()) return false;
        switch (event.key()) {
            case BACKSPACE -> {
                if (this.editable && this.cursor > 0) {
                    this.value = this.value.substring(0, this.cursor - 1) + this.value.substring(this.cursor);
                    this.cursor--;
                    this.changed();
                }
            }
            case DELETE -> {
                if (this.editable && this.cursor < this.value.length()) {
                    this.value = this.value.substring(0, this.cursor) + this.value.substring(this.cursor + 1);
                    this.changed();
                }
            }
            case LEFT -> this.setCursorPosition(this.cursor - 1);
            case RIGHT -> this.setCursorPosition(this.cursor + 1);
            case HOME -> this.cursor = 0;
            case END -> this.cursor = this.value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public void onClick(final MouseButtonEvent event, final boolean doubleClick) {
        final int offset = (int) event.x() - this.getX() - (this.bordered ? 4 : 0);
        int position = 0;
        while (position < this.value.length() && this.font.width(this.value.substring(0, position + 1)) <= offset) position++;
        this.setCursorPosition(position);
    }

    @Override
    protected void extractWidgetRenderState(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY, final float partialTick) {
        // Only the text is drawn here, with no border or background, no cursor and no horizontal
        // scrolling, unlike the game's EditBox; the bordered flag just shifts the text right by 4.
        final int x = this.getX() + (this.bordered ? 4 : 0);
        final int y = this.getY() + (this.height - 8) / 2;
        if (this.value.isEmpty() && this.hint != null && !this.isFocused()) graphics.text(this.font, this.hint, x, y, this.textColor, false);
        else graphics.text(this.font, this.value, x, y, this.editable ? this.textColor : this.textColorUneditable, false);
    }

    @Override
    protected void updateWidgetNarration(final NarrationElementOutput output) {
        output.add(this.getMessage());
    }
}
