/*
 * Compiles a Molang tag test once into a composed predicate, then checks it against an item's tag
 * list. The Parser keeps a single cursor into the text: or() calls and(), which calls unary(), so
 * && binds tighter than || and ! binds tightest. Each level joins its results with Predicate.or,
 * Predicate.and or negate, so matching never reads the text again.
 */
package net.draberia.viabedrock.protocol.model.recipe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A Molang tag test such as "q.any_tag('minecraft:planks') && !query.all_tags('a', 'b')". It
 * knows any_tag and all_tags, "!", "&&", "||" and parentheses.
 */
public final class RecipeMolangExpression {

    private final Predicate<List<String>> test;

    private RecipeMolangExpression(final Predicate<List<String>> test) {
        this.test = test;
    }

    /**
     * Empty for null, blank or unparsable text.
     */
    public static Optional<RecipeMolangExpression> compile(final String expression) {
        if (expression == null || expression.isBlank()) return Optional.empty();
        try {
            final Parser parser = new Parser(expression);
            final Predicate<List<String>> test = parser.or();
            parser.skip();
            // Requiring the cursor at the end rejects trailing text: for "q.any_tag('a') x" a
            // predicate parses but the cursor stops at x, so the result is empty.
            return parser.position == expression.length() ? Optional.of(new RecipeMolangExpression(test)) : Optional.empty();
        } catch (final IllegalArgumentException | IndexOutOfBoundsException error) {
            return Optional.empty();
        }
    }

    public boolean matches(final List<String> tags) {
        return this.test.test(tags);
    }

    private static final class Parser {
        private final String text;
        private int position;

        private Parser(final String text) {
            this.text = text;
        }

        private Predicate<List<String>> or() {
            Predicate<List<String>> result = this.and();
            while (this.accept("||")) result = result.or(this.and());
            return result;
        }

        private Predicate<List<String>> and() {
            Predicate<List<String>> result = this.unary();
            while (this.accept("&&")) result = result.and(this.unary());
            return result;
        }

        private Predicate<List<String>> unary() {
            if (this.accept("!")) return this.unary().negate();
            if (this.accept("(")) {
                final Predicate<List<String>> inner = this.or();
                this.expect(")");
                return inner;
            }
            final int start = this.position;
            while (this.position < this.text.length() && (Character.isLetterOrDigit(this.text.charAt(this.position)) || "._".indexOf(this.text.charAt(this.position)) >= 0)) this.position++;
            // Lower-casing accepts Q.ANY_TAG as q.any_tag; the tag strings keep their case.
            final String name = this.text.substring(start, this.position).toLowerCase(Locale.ROOT);
            final boolean all = switch (name) {
                case "q.any_tag", "query.any_tag" -> false;
                case "q.all_tags", "query.all_tags" -> true;
                default -> throw new IllegalArgumentException("Unknown Molang query " + name);
            };
            this.expect("(");
            final List<String> tags = new ArrayList<>();
            do {
                this.skip();
                final char quote = this.text.charAt(this.position);
                if (quote != '\'' && quote != '"') throw new IllegalArgumentException("Expected a tag string");
                // A tag ends at the next matching quote. There is no escaping, so a tag cannot
                // contain its own quote character.
                final int end = this.text.indexOf(quote, this.position + 1);
                if (end < 0) throw new IllegalArgumentException("Unterminated tag string");
                tags.add(this.text.substring(this.position + 1, end));
                this.position = end + 1;
            } while (this.accept(","));
            this.expect(")");
            // all_tags needs every listed tag in the candidate, while any_tag needs at least one.
            // The tags list is captured by the lambda and not changed after this point.
            return all ? candidate -> candidate.containsAll(tags) : candidate -> tags.stream().anyMatch(candidate::contains);
        }

        private boolean accept(final String token) {
            this.skip();
            if (!this.text.startsWith(token, this.position)) return false;
            this.position += token.length();
            return true;
        }

        private void expect(final String token) {
            if (!this.accept(token)) throw new IllegalArgumentException("Expected " + token);
        }

        private void skip() {
            while (this.position < this.text.length() && Character.isWhitespace(this.text.charAt(this.position))) this.position++;
        }
    }

}
