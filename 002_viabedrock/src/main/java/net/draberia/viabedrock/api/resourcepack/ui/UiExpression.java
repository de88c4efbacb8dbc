/*
 * Evaluates a small UI binding expression language over Gson JSON values and returns the result as
 * a JSON element. The constructor first rebuilds the text with groupInput. evaluate then drives a
 * precedence-climbing parser in which expression, operations and atom recurse, sharing one offset
 * cursor and a depth counter capped at 64. Names starting with '#' or '$' are resolved through the
 * caller's lookup, and apply combines operands with loose string and number coercion. Unquoted and
 * computed strings pass through generated, which turns numeric-looking text into ints or floats.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonNull;
import com.viaversion.viaversion.libs.gson.JsonPrimitive;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiExpression {
    /**
     * Upper bound, in both chars and UTF-8 bytes, for any string produced by generated.
     */
    private static final int MAX_STRING_BYTES = 1024 * 1024;
    /**
     * Matches optional leading whitespace, an optional sign and digits at the very start of a
     * string; generated turns such text into an int.
     */
    private static final Pattern INTEGER_PREFIX = Pattern.compile("^[\\t\\n\\r ]*[+-]?[0-9]+");
    private static final Pattern FLOAT_VALUE = Pattern.compile("[+-]?(?:[0-9]+\\.[0-9]*|[0-9]*\\.[0-9]+)(?:[eE][+-]?[0-9]+)?");
    /**
     * A whole format like "%05s" or "%5.2s": group 1 is the zero-pad flag, group 2 the width and
     * group 3 the precision.
     */
    private static final Pattern STRING_FORMAT = Pattern.compile("%(0?)([0-9]{1,5})?(?:\\.([0-9]{1,5}))?s");

    private final String input;
    private final Function<String, JsonElement> values;
    /**
     * Shared read cursor into input; atom, operator and the helpers advance it, and operations
     * rewinds it when an operator is not consumed.
     */
    private int offset;
    /**
     * Current nesting of expression calls, kept at or below 64.
     */
    private int depth;

    private UiExpression(final String input, final Function<String, JsonElement> values) {
        if (input.length() > 8192) throw new IllegalArgumentException("UI expression is too long");
        this.input = groupInput(input);
        this.values = values;
    }

    public static JsonElement evaluate(final String input, final Map<String, JsonElement> values) {
        // Keys missing from the map resolve to JsonNull, which counts as 0, "" or false.
        return evaluate(input, key -> values.getOrDefault(key, JsonNull.INSTANCE));
    }

    public static JsonElement evaluate(final String input, final Function<String, JsonElement> values) {
        final UiExpression parser = new UiExpression(input, values);
        JsonElement result = parser.expression(0);
        parser.space();
        // Stray closing parentheses continue the expression with the result so far
        while (parser.take(')')) {
            result = parser.operations(result, 0);
            parser.space();
        }
        // Any text the parser could not consume, such as a word that is not an operator, makes the
        // whole expression fail.
        if (parser.offset != parser.input.length()) throw new IllegalArgumentException("Unexpected UI expression token");
        return result;
    }

    // Rebuilds the input token by token, wrapping each parenthesised group once it closes
    private static String groupInput(final String input) {
        final var groups = new java.util.ArrayList<StringBuilder>();
        groups.add(new StringBuilder());
        int start = 0;
        int offset = 0;
        while (offset < input.length()) {
            // first is the first char of the current token; start marks where that token began and
            // offset is the scan position.
            final char first = input.charAt(start);
            // At a token's first char, whitespace is copied as is, and '(' opens a new buffer
            // without writing the paren, since the paren is written when the group closes.
            if (start == offset) {
                if (Character.isWhitespace(first)) {
                    groups.getLast().append(first);
                    offset++;
                    start = offset;
                    continue;
                }
                if (first == '(') {
                    if (groups.size() >= 64) throw new IllegalArgumentException("UI expression is too deep");
                    groups.add(new StringBuilder());
                    offset++;
                    start = offset;
                    continue;
                }
                // A ')' falls through and closes its group below, as one after a token does.
                if (first != ')') {
                    offset++;
                    continue;
                }
            }
            // Quoted text is copied whole, with a backslash skipping the char after it, so
            // parentheses inside quotes never open or close groups.
            if (first == '\'' || first == '"') {
                while (offset < input.length() && input.charAt(offset) != first) {
                    if (input.charAt(offset) == '\\') offset++;
                    offset++;
                }
                if (offset >= input.length()) throw new IllegalArgumentException("Unclosed UI string");
                groups.getLast().append(input, start, ++offset);
            } else if ("=<>+-*/".indexOf(first) >= 0 || Character.isWhitespace(input.charAt(offset)) || "()$=<>+-*/".indexOf(input.charAt(offset)) >= 0) {
                if (first != ')') groups.getLast().append(input, start, offset);
            } else {
                offset++;
                continue;
            }
            // A ')' pops the innermost buffer and appends it, wrapped in parens, to its parent; at
            // top level the ')' is copied as is, and evaluate treats it as stray.
            if (offset < input.length() && input.charAt(offset) == ')') {
                if (groups.size() > 1) {
                    final StringBuilder completed = groups.removeLast();
                    groups.getLast().append('(').append(completed).append(')');
                } else groups.getLast().append(')');
                offset++;
            }
            start = offset;
        }
        // Copies the trailing token that the loop ended inside of.
        if (start < input.length() && input.charAt(start) != ')') groups.getLast().append(input, start, input.length());
        // When every '(' has been closed only the base buffer remains, so this is the full rebuilt
        // text.
        return groups.getLast().toString();
    }

    /**
     * Truthiness: null is false, arrays are true only when non-empty, objects are false, and
     * numbers are true when non-zero; any non-empty string is true, so the string "0" is true.
     */
    public static boolean truth(final JsonElement value) {
        if (value == null || value.isJsonNull()) return false;
        if (!value.isJsonPrimitive()) return value.isJsonArray() && !value.getAsJsonArray().isEmpty();
        final JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (primitive.isBoolean()) return primitive.getAsBoolean();
        if (primitive.isNumber()) return primitive.getAsDouble() != 0;
        return !primitive.getAsString().isEmpty();
    }

    public static String text(final JsonElement value) {
        // Primitives give their plain text and arrays or objects their JSON text; null gives "".
        return value == null || value.isJsonNull() ? "" : value.isJsonPrimitive() ? value.getAsString() : value.toString();
    }

    private JsonElement expression(final int minimum) {
        // The finally block lowers depth on both return and throw.
        if (++depth > 64) throw new IllegalArgumentException("UI expression is too deep");
        try {
            return operations(atom(), minimum);
        } finally {
            depth--;
        }
    }

    /**
     * Precedence climbing: parsing the right operand at precedence + 1 makes equal-level operators
     * left-associative, so "1-2-3" becomes (1-2)-3 = -4. Because "and" and "or" share level 1, "a
     * or b and c" is (a or b) and c.
     */
    private JsonElement operations(JsonElement left, final int minimum) {
        while (true) {
            space();
            final int start = offset;
            final String operator = operator();
            final int precedence = precedence(operator);
            // No operator gives "" and precedence -1, so the expression ends there; a weaker
            // operator is left for the caller by rewinding.
            if (precedence < minimum) {
                offset = start;
                return left;
            }
            left = apply(operator, left, expression(precedence + 1));
        }
    }

    private JsonElement atom() {
        space();
        // Parsing the operand with minimum 6, above every operator level, limits "not" to one
        // atom: "not a = b" is (not a) = b.
        if (word("not")) return new JsonPrimitive(!truth(expression(6)));
        if (take('(')) {
            final JsonElement value = expression(0);
            space();
            if (!take(')')) throw new IllegalArgumentException("Unclosed UI expression");
            return value;
        }
        // Unary minus negates only the next atom and yields a double, so "-2 * 3" gives the float
        // -6.0, because "-2.0" fails the integral-operand test.
        if (take('-')) return number(-numeric(atom()));
        if (offset < input.length() && (input.charAt(offset) == '\'' || input.charAt(offset) == '"')) {
            final char quote = input.charAt(offset++);
            final StringBuilder value = new StringBuilder();
            while (offset < input.length()) {
                final char character = input.charAt(offset++);
                // A backslash keeps the next char literally, without escape decoding, and quoted
                // text stays a string: '5' is not turned into a number.
                if (character == quote) return new JsonPrimitive(value.toString());
                if (character == '\\' && offset < input.length()) value.append(input.charAt(offset++));
                else value.append(character);
            }
            throw new IllegalArgumentException("Unclosed UI string");
        }
        final int start = offset;
        while (offset < input.length()) {
            final char character = input.charAt(offset);
            // A double quote does not end an unquoted token; a single quote does.
            if (Character.isWhitespace(character) || "()=<>+-*/'".indexOf(character) >= 0) break;
            offset++;
        }
        if (start == offset) throw new IllegalArgumentException("Missing UI expression value");
        final String token = input.substring(start, offset);
        if ("true".equals(token) || "false".equals(token)) return new JsonPrimitive(Boolean.parseBoolean(token));
        if (token.charAt(0) == '#' || token.charAt(0) == '$') {
            final JsonElement value = values.apply(token);
            return value == null ? JsonNull.INSTANCE : value;
        }
        // Other bare tokens, such as numbers, go through generated, so 12 becomes an int.
        return generated(token);
    }

    private String operator() {
        // "or" and "and" match only as whole words, so a name like "order" is not split.
        if (word("or")) return "or";
        if (word("and")) return "and";
        if (offset >= input.length() || "=<>+-*/".indexOf(input.charAt(offset)) < 0) return "";
        final char operator = input.charAt(offset++);
        // Only "<=" and ">=" are two-char operators; every other operator is one char.
        if ((operator == '<' || operator == '>') && take('=')) return operator + "=";
        return Character.toString(operator);
    }

    private static int precedence(final String operator) {
        return switch (operator) {
            case "or", "and" -> 1;
            case "=", "<", ">", "<=", ">=" -> 2;
            case "+", "-" -> 3;
            case "*", "/" -> 4;
            default -> -1;
        };
    }

    private static JsonElement apply(final String operator, final JsonElement left, final JsonElement right) {
        // strings is true when either operand is a JSON string, and most operators below change
        // behaviour on it.
        final boolean strings = isString(left) || isString(right);
        return switch (operator) {
            case "or" -> new JsonPrimitive(truth(left) || truth(right));
            case "and" -> new JsonPrimitive(truth(left) && truth(right));
            // With a null side, strings compare by text and numbers by value, so $missing = '' and
            // $missing = 0 are both true. Otherwise two strings compare by text. With one string,
            // it must be empty and the other side 0, so '5' = 5 is false and '' = 0 is true.
            case "=" -> new JsonPrimitive(left == null || left.isJsonNull() || right == null || right.isJsonNull()
                    ? strings ? text(left).equals(text(right)) : numeric(left) == numeric(right)
                    : strings
                    ? isString(left) && isString(right) ? text(left).equals(text(right)) : isString(left)
                    ? text(left).isEmpty() && numeric(right) == 0 : text(right).isEmpty() && numeric(left) == 0
                    : numericEquals(left, right));
            // String addition concatenates and then reparses, so '1' + '2' gives the int 12.
            case "+" -> strings ? generated(text(left) + text(right)) : arithmetic(numeric(left) + numeric(right), left, right);
            // With two strings every occurrence of the right is removed ('banana' - 'an' gives
            // "ba"); with one string the left text is kept unchanged.
            case "-" -> strings ? generated(isString(left) && isString(right) ? text(left).replace(text(right), "") : text(left)) : arithmetic(numeric(left) - numeric(right), left, right);
            // A left format string formats the right value. Any other left string gives "", and a
            // right string with a non-string left returns the left unchanged.
            case "*" -> isString(left) && STRING_FORMAT.matcher(text(left)).matches() ? format(text(left), text(right))
                    : isString(left) ? new JsonPrimitive("")
                            : isString(right) ? left : arithmetic(numeric(left) * numeric(right), left, right);
            case "/" -> {
                if (isString(left) || isString(right)) throw new IllegalArgumentException("Unsupported UI string division");
                // Dividing by zero gives an infinity or NaN, which arithmetic rejects.
                yield arithmetic(numeric(left) / numeric(right), left, right);
            }
            // Two strings compare in UTF-8 byte order; mixed or non-string operands compare
            // numerically.
            case "<" -> new JsonPrimitive(isString(left) && isString(right) ? stringOrder(left, right) < 0 : numeric(left) < numeric(right));
            case ">" -> new JsonPrimitive(isString(left) && isString(right) ? stringOrder(left, right) > 0 : numeric(left) > numeric(right));
            case "<=" -> new JsonPrimitive(isString(left) && isString(right) ? stringOrder(left, right) <= 0 : numeric(left) <= numeric(right));
            case ">=" -> new JsonPrimitive(isString(left) && isString(right) ? stringOrder(left, right) >= 0 : numeric(left) >= numeric(right));
            default -> throw new IllegalArgumentException("Unsupported UI operator");
        };
    }

    private static int stringOrder(final JsonElement left, final JsonElement right) {
        // Bytes compare as unsigned, so "B" < "a" because 0x42 < 0x61.
        return Arrays.compareUnsigned(text(left).getBytes(StandardCharsets.UTF_8), text(right).getBytes(StandardCharsets.UTF_8));
    }

    private static JsonElement format(final String format, final String value) {
        final Matcher matcher = STRING_FORMAT.matcher(format);
        if (!matcher.matches()) throw new IllegalArgumentException("Unsupported UI string format");
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        // Precision truncates the UTF-8 bytes, not the chars.
        if (matcher.group(3) != null) bytes = Arrays.copyOf(bytes, Math.min(Integer.parseInt(matcher.group(3)), bytes.length));
        final String text = new String(bytes, StandardCharsets.UTF_8);
        final int width = matcher.group(2) == null ? 0 : Integer.parseInt(matcher.group(2));
        // Width is counted in bytes too: '%5.2s' * 'hello' keeps "he" and pads 3 spaces to "
        // he".
        final int padding = width - bytes.length;
        return generated(padding > 0 ? (matcher.group(1).isEmpty() ? " " : "0").repeat(padding) + text : text);
    }

    private static JsonElement generated(final String value) {
        if (value.length() > MAX_STRING_BYTES || value.getBytes(StandardCharsets.UTF_8).length > MAX_STRING_BYTES) {
            throw new IllegalArgumentException("UI expression string exceeds limits");
        }
        final Matcher integer = INTEGER_PREFIX.matcher(value);
        // Text starting with digits becomes an int of that prefix, so "12abc" gives 12, and "1.5"
        // also gives 1 because this runs before the float check. A prefix outside int range
        // throws.
        if (integer.find()) {
            try {
                return new JsonPrimitive(Integer.parseInt(integer.group().trim()));
            } catch (final NumberFormatException invalid) {
                throw new IllegalArgumentException("UI integer exceeds native bounds", invalid);
            }
        }
        // Only text with no integer prefix, such as ".5", reaches the float branch; non-finite
        // results stay strings.
        if (FLOAT_VALUE.matcher(value).matches()) {
            final float parsed = Float.parseFloat(value);
            if (Float.isFinite(parsed)) return new JsonPrimitive(parsed);
        }
        if (value.equals("true") || value.equals("false")) return new JsonPrimitive(Boolean.parseBoolean(value));
        return new JsonPrimitive(value);
    }

    private static boolean isString(final JsonElement value) {
        return value != null && value.isJsonPrimitive() && value.getAsJsonPrimitive().isString();
    }

    private static boolean numericEquals(final JsonElement left, final JsonElement right) {
        if (left.isJsonPrimitive() && right.isJsonPrimitive()) {
            if (left.getAsJsonPrimitive().isBoolean() || right.getAsJsonPrimitive().isBoolean()) return truth(left) == truth(right);
            // Numbers compare after rounding to float, so 16777217 = 16777216 is true.
            return (float) numeric(left) == (float) numeric(right);
        }
        // Arrays or objects whose JSON text is not a number count as 0 here.
        return numeric(left) == numeric(right);
    }

    private static double numeric(final JsonElement value) {
        // Null and unparseable text count as 0 and booleans as 1 or 0, so 'abc' + 0 adds 0.
        if (value == null || value.isJsonNull()) return 0;
        if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) return value.getAsBoolean() ? 1 : 0;
        try {
            return Double.parseDouble(text(value));
        } catch (final NumberFormatException invalid) {
            return 0;
        }
    }

    private static JsonElement arithmetic(final double value, final JsonElement left, final JsonElement right) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite UI expression result");
        // The result is an int only when both operands are booleans or plain-digit numbers: 7 / 2
        // gives 3, while $missing + 1 gives the float 1.0, because JsonNull is not integral.
        final boolean integral = integralOperand(left) && integralOperand(right);
        if (integral) {
            if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) throw new IllegalArgumentException("UI integer exceeds native bounds");
            return new JsonPrimitive((int) value);
        }
        return new JsonPrimitive((float) value);
    }

    private static boolean integralOperand(final JsonElement value) {
        return value.isJsonPrimitive() && (value.getAsJsonPrimitive().isBoolean()
                || value.getAsJsonPrimitive().isNumber() && value.toString().matches("-?[0-9]+"));
    }

    private static JsonElement number(final double value) {
        if (!Double.isFinite(value)) throw new IllegalArgumentException("Non-finite UI expression result");
        return new JsonPrimitive(value);
    }

    private void space() {
        while (offset < input.length() && Character.isWhitespace(input.charAt(offset))) offset++;
    }

    private boolean take(final char character) {
        if (offset < input.length() && input.charAt(offset) == character) {
            offset++;
            return true;
        }
        return false;
    }

    private boolean word(final String word) {
        // A match must end at the end of input or before a char that is not a letter, digit or
        // underscore, so "nothing" is not read as "not".
        if (!input.startsWith(word, offset)
                || offset + word.length() != input.length()
                && (Character.isLetterOrDigit(input.charAt(offset + word.length())) || input.charAt(offset + word.length()) == '_')) {
            return false;
        }
        offset += word.length();
        return true;
    }
}
