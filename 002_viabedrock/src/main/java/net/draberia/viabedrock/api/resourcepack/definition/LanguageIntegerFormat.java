/*
 * Renders a printf-style label that takes one int argument. It supports the C integer conversions
 * d, i, u, o, x, X and c, the flags -, +, space, # and 0, width, precision, and the hh and h
 * length modifiers. format walks the string from one '%' to the next and matches each conversion
 * with CONVERSION. It hands the pieces to integer, which builds sign, prefix and digits and uses
 * pad for space padding.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.draberia.viabedrock.api.io.NbtUtf8;

public final class LanguageIntegerFormat {

    /**
     * Groups: 1 is the optional "1$" position, 2 the flags, 3 the width, 4 the precision digits, 5
     * the length modifier and 6 the conversion. Other positions such as "%2$d" and '*' widths do
     * not match and are rejected.
     */
    private static final Pattern CONVERSION = Pattern.compile("%(?:(1)\\$)?([-+ #0]*)([0-9]*)(?:\\.([0-9]*))?(hh|ll|[hljzt])?([diuoxXc%])");

    private LanguageIntegerFormat() {
    }

    public static String format(final String format, final int value) {
        final StringBuilder output = new StringBuilder();
        final Matcher matcher = CONVERSION.matcher(format);
        boolean consumed = false;
        int cursor = 0;
        while (cursor < format.length()) {
            final int start = format.indexOf('%', cursor);
            if (start < 0) {
                output.append(format, cursor, format.length());
                break;
            }
            output.append(format, cursor, start);
            matcher.region(start, format.length());
            // Any '%' that does not start a complete conversion, including a lone trailing '%',
            // throws instead of being copied.
            if (!matcher.lookingAt()) {
                throw new IllegalArgumentException("Invalid integer label format");
            }
            final char conversion = matcher.group(6).charAt(0);
            if (conversion == '%') {
                output.append('%');
            } else {
                // Only a single implicit argument is available; explicit "1$" may be reused
                if (matcher.group(1) == null) {
                    // So "%d %d" throws, while "%1$d %1$d" prints the value twice.
                    if (consumed) {
                        throw new IllegalArgumentException("Integer label format requires another argument");
                    }
                    consumed = true;
                }
                final String flags = matcher.group(2);
                final int width = matcher.group(3).isEmpty() ? 0 : Integer.parseInt(matcher.group(3));
                // Precision is -1 when absent and 0 for a bare '.', so "%.d" means precision zero.
                final int precision = matcher.group(4) == null ? -1 : matcher.group(4).isEmpty() ? 0 : Integer.parseInt(matcher.group(4));
                output.append(integer(value, conversion, flags, width, precision, matcher.group(5)));
            }
            cursor = matcher.end();
        }
        return output.toString();
    }

    private static String integer(final int value, final char conversion, final String flags, final int width, final int precision, final String length) {
        if (conversion == 'c') {
            // For 'c' the low byte of value goes through NbtUtf8.decode and is padded with no
            // sign, prefix or precision.
            return pad(NbtUtf8.decode(new byte[]{(byte) value}), width, flags.indexOf('-') >= 0);
        }
        final boolean signed = conversion == 'd' || conversion == 'i';
        // The length modifier truncates before signedness applies: "%hhd" of 200 gives -56 and
        // "%hhu" of 300 gives 44. Plain u, o and x read the int as unsigned, so "%u" of -1 gives
        // 4294967295.
        final long number = signed ? "hh".equals(length) ? (byte) value : "h".equals(length) ? (short) value : value :
                "hh".equals(length) ? Byte.toUnsignedInt((byte) value) : "h".equals(length) ? Short.toUnsignedInt((short) value) : Integer.toUnsignedLong(value);
        final int radix = conversion == 'o' ? 8 : conversion == 'x' || conversion == 'X' ? 16 : 10;
        String digits = Long.toString(Math.abs(number), radix);
        if (conversion == 'X') digits = digits.toUpperCase(Locale.ROOT);
        // Precision left-pads the digits with zeros, so "%.3d" of 7 gives "007".
        digits = "0".repeat(Math.max(0, precision - digits.length())) + digits;
        final String sign = number < 0 ? "-" : flags.indexOf('+') >= 0 ? "+" : flags.indexOf(' ') >= 0 ? " " : "";
        // With '#', octal gets a leading 0 only when the digits do not already start with one. Hex
        // gets 0x or 0X only for nonzero values.
        final String prefix = flags.indexOf('#') < 0 ? "" : conversion == 'o' ? digits.startsWith("0") ? "" : "0" : number != 0 && conversion == 'x' ? "0x" : number != 0 && conversion == 'X' ? "0X" : "";
        final boolean left = flags.indexOf('-') >= 0;
        // Zero padding applies only without '-' and without a precision, and it goes between
        // sign/prefix and digits: "%05d" of -42 becomes "-" + "00" + "42" = "-0042".
        if (!left && flags.indexOf('0') >= 0 && precision < 0) {
            return sign + prefix + "0".repeat(Math.max(0, width - sign.length() - prefix.length() - digits.length())) + digits;
        }
        return pad(sign + prefix + digits, width, left);
    }

    private static String pad(final String text, final int width, final boolean left) {
        // Width is measured in UTF-8 bytes
        final String padding = " ".repeat(Math.max(0, width - NbtUtf8.encode(text).length));
        return left ? text + padding : padding + text;
    }

}
