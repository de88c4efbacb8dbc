/*
 * Sanitises text one UTF-16 unit at a time into a lower-case form fit for an identifier path.
 */
package net.draberia.viabedrock.api.util;

import java.util.Locale;

public final class StringUtil {

    private StringUtil() {
    }

    /**
     * Lower-cases the text and replaces every character a Java identifier path does not allow
     * with '_'. For example "minecraft:Bow" becomes "minecraft_bow".
     */
    public static String makeIdentifierValueSafe(final String value) {
        final StringBuilder result = new StringBuilder(value.length());
        // Lower-casing comes first with the root locale, then each char is tested on its own, so a
        // non-ASCII letter, each half of a surrogate pair, a colon or a space each become one '_'.
        for (final char character : value.toLowerCase(Locale.ROOT).toCharArray()) {
            final boolean allowed = character >= 'a' && character <= 'z' || character >= '0' && character <= '9'
                || character == '/' || character == '.' || character == '_' || character == '-';
            result.append(allowed ? character : '_');
        }
        return result.toString();
    }
}
