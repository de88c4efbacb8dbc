// Stand-in for the game's net.minecraft.network.chat.Style: colour, text flags and font of a text part; unset values inherit.
package net.minecraft.network.chat;

import java.util.Objects;

/**
 * Holds only colour, text flags and font, without the click event, hover event, insertion and
 * shadow colour of the game's Style, so equals and hashCode compare only these values.
 */
public final class Style {

    public static final Style EMPTY = new Style(null, null, null, null, null, null, null);

    private final Integer color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final FontDescription font;

    private Style(final Integer color, final Boolean bold, final Boolean italic, final Boolean underlined, final Boolean strikethrough,
                  final Boolean obfuscated, final FontDescription font) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.font = font;
    }

    /** The RGB colour, or null when unset. */
    public Integer getColor() {
        // The game's getColor returns a TextColor, not a raw RGB Integer.
        return this.color;
    }

    public boolean isItalic() {
        return this.italic == Boolean.TRUE;
    }

    public FontDescription getFont() {
        return this.font == null ? FontDescription.DEFAULT : this.font;
    }

    public Style withColor(final Integer rgb) {
        return new Style(rgb, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withBold(final Boolean value) {
        return new Style(this.color, value, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withItalic(final Boolean value) {
        return new Style(this.color, this.bold, value, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withUnderlined(final Boolean value) {
        return new Style(this.color, this.bold, this.italic, value, this.strikethrough, this.obfuscated, this.font);
    }

    public Style withStrikethrough(final Boolean value) {
        return new Style(this.color, this.bold, this.italic, this.underlined, value, this.obfuscated, this.font);
    }

    public Style withObfuscated(final Boolean value) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, value, this.font);
    }

    public Style withFont(final FontDescription value) {
        return new Style(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, value);
    }

    /** This style with every unset value taken from the parent. */
    public Style applyTo(final Style parent) {
        return new Style(this.color != null ? this.color : parent.color, this.bold != null ? this.bold : parent.bold,
            this.italic != null ? this.italic : parent.italic, this.underlined != null ? this.underlined : parent.underlined,
            this.strikethrough != null ? this.strikethrough : parent.strikethrough, this.obfuscated != null ? this.obfuscated : parent.obfuscated,
            this.font != null ? this.font : parent.font);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Style style && Objects.equals(style.color, this.color) && Objects.equals(style.bold, this.bold)
            && Objects.equals(style.italic, this.italic) && Objects.equals(style.underlined, this.underlined)
            && Objects.equals(style.strikethrough, this.strikethrough) && Objects.equals(style.obfuscated, this.obfuscated)
            && Objects.equals(style.font, this.font);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.color, this.bold, this.italic, this.underlined, this.strikethrough, this.obfuscated, this.font);
    }
}
