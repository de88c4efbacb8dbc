// Stand-in for the game's net.minecraft.network.chat.Component: styled text made of a content and sibling parts.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

public interface Component {

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    /**
     * Feeds each run of text with its effective style (this part's style over the parent's), own content first,
     * then the siblings; stops at the first non-empty result.
     */
    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style parent);

    /** The plain text: every run concatenated, translations resolved. */
    default String getString() {
        final StringBuilder text = new StringBuilder();
        this.visit((style, run) -> {
            text.append(run);
            return Optional.empty();
        }, Style.EMPTY);
        return text.toString();
    }

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(final String text) {
        return new MutableComponent(text, null, new Object[0]);
    }

    /** Text looked up by key in the current language and formatted with the arguments (%s, %1$s, %%). */
    static MutableComponent translatable(final String key, final Object... args) {
        return new MutableComponent(null, key, args);
    }

    @FunctionalInterface
    interface StyledContentConsumer<T> {

        Optional<T> accept(Style style, String text);
    }
}
