// Stand-in for the game's net.minecraft.network.chat.MutableComponent: a literal or translatable text part with style and siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {

    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(final String text, final String key, final Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    @Override
    public Style getStyle() {
        return this.style;
    }

    @Override
    public List<Component> getSiblings() {
        return this.siblings;
    }

    public MutableComponent setStyle(final Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(final Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    public MutableComponent withStyle(final Style style) {
        return this.setStyle(style.applyTo(this.style));
    }

    public MutableComponent withStyle(final UnaryOperator<Style> change) {
        return this.setStyle(change.apply(this.style));
    }

    /**
     * Only the colour is applied; the game's version also sets bold, italic and the other flags
     * for those formats, and RESET clears the style.
     */
    public MutableComponent withStyle(final ChatFormatting format) {
        return this.setStyle(this.style.withColor(format.getColor()));
    }

    public MutableComponent withColor(final int rgb) {
        return this.setStyle(this.style.withColor(rgb));
    }

    @Override
    public MutableComponent copy() {
        final MutableComponent copy = new MutableComponent(this.text, this.key, this.args).setStyle(this.style);
        copy.siblings.addAll(this.siblings);
        return copy;
    }

    @Override
    public <T> Optional<T> visit(final StyledContentConsumer<T> consumer, final Style parent) {
        final Style effective = this.style.applyTo(parent);
        final Optional<T> own = this.key == null ? consumer.accept(effective, this.text) : this.visitTranslation(consumer, effective);
        if (own.isPresent()) {
            return own;
        }
        for (final Component sibling : this.siblings) {
            final Optional<T> result = sibling.visit(consumer, effective);
            if (result.isPresent()) {
                return result;
            }
        }
        return Optional.empty();
    }

    /** Splits the translation at its %s, %n$s and %% markers; a key without translation shows as itself. */
    private <T> Optional<T> visitTranslation(final StyledContentConsumer<T> consumer, final Style style) {
        final String format = Language.getInstance().getOrDefault(this.key);
        final StringBuilder run = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            final char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                run.append(c);
                continue;
            }
            int end = i + 1;
            while (end < format.length() && Character.isDigit(format.charAt(end))) {
                end++;
            }
            if (format.charAt(i + 1) == '%') {
                run.append('%');
                i++;
                continue;
            }
            final int index;
            if (end > i + 1 && format.startsWith("$s", end)) {
                index = Integer.parseInt(format.substring(i + 1, end)) - 1;
                end += 2;
            } else if (end == i + 1 && format.charAt(end) == 's') {
                index = next++;
                end++;
            } else {
                // An unsupported % sequence stays as text here, while the game falls back to the
                // raw format for the whole translation.
                run.append(c);
                continue;
            }
            final Optional<T> before = consumer.accept(style, run.toString());
            run.setLength(0);
            if (before.isPresent()) {
                return before;
            }
            // An index with no argument gives empty text here; the game instead shows the whole
            // untranslated format as plain text.
            final Object arg = index >= 0 && index < this.args.length ? this.args[index] : "";
            final Optional<T> argument = arg instanceof Component component ? component.visit(consumer, style)
                : consumer.accept(style, String.valueOf(arg));
            if (argument.isPresent()) {
                return argument;
            }
            i = end - 1;
        }
        return consumer.accept(style, run.toString());
    }

    @Override
    public String toString() {
        return (this.key == null ? "literal{" + this.text : "translation{" + this.key) + "}" + this.siblings;
    }
}
