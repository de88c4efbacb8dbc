/*
 * translate asks the lookup once for the whole text, then scans the chosen format byte by byte. It
 * copies plain bytes and replaces placeholders with argument bytes. It never decodes to
 * characters, so multi-byte UTF-8 sequences are copied untouched. A shared counter hands out "%s"
 * and "%d" arguments in order, apart from positional ones.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Translates text on UTF-8 bytes, so text that is not valid UTF-8 passes through unchanged.
 */
public final class LanguageTranslations {

    private LanguageTranslations() {
    }

    /**
     * A known key is replaced by its translation; unknown text is its own format. Arguments fill
     * "%s" and "%d" in turn, and "%1$s" or "%1" by position (from 1); "%%" gives "%". A
     * placeholder without an argument stays as it is. Unknown text without arguments is returned
     * unchanged, so a literal '%' in it survives.
     */
    public static byte[] translate(final byte[] text, final List<byte[]> arguments, final LanguageLookup lookup) {
        final byte[] translated = lookup.apply(text);
        if (translated == null && arguments.isEmpty()) return text;
        final byte[] format = translated == null ? text : translated;
        final ByteArrayOutputStream output = new ByteArrayOutputStream(format.length);
        int next = 0;
        for (int i = 0; i < format.length; i++) {
            // A '%' as the last byte is copied as is.
            if (format[i] != '%' || i + 1 >= format.length) {
                output.write(format[i]);
                continue;
            }
            if (format[i + 1] == '%') {
                output.write('%');
                i++;
                continue;
            }
            int end = i + 1;
            while (end < format.length && format[end] >= '0' && format[end] <= '9' && end - i <= 3) end++;
            int argument = -1;
            int consumed = 0;
            // Up to three digits after '%' are read as a 1-based position; "%0" gives -1 and is
            // copied literally.
            if (end > i + 1) {
                final int position = Integer.parseInt(new String(format, i + 1, end - i - 1)) - 1;
                // "%1$s" or "%1$d", otherwise the bare "%1" form.
                final boolean typed = end + 1 < format.length && format[end] == '$' && (format[end + 1] == 's' || format[end + 1] == 'd');
                argument = position;
                // Example: "%2$s" consumes "2$s" (3 bytes) and uses argument index 1, while "%2x"
                // consumes only "2", so the "x" is copied after the argument.
                consumed = (typed ? end + 2 : end) - i - 1;
            } else if (format[i + 1] == 's' || format[i + 1] == 'd') {
                // Positional placeholders do not advance next: "%s %1$s %s" with [A, B] gives "A A
                // B".
                argument = next++;
                consumed = 1;
            }
            // An out-of-range or unrecognised placeholder copies only the '%' and scanning resumes
            // at the next byte, so the rest appears unchanged. For example, "%s" with no arguments
            // stays "%s".
            if (argument < 0 || argument >= arguments.size()) {
                output.write(format[i]);
                continue;
            }
            output.writeBytes(arguments.get(argument));
            i += consumed;
        }
        return output.toByteArray();
    }

}
