/*
 * Holds a byte-array lookup function and forwards each apply call to it unchanged;
 * LanguageTranslations.translate calls it once per text.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.function.Function;

/**
 * Looks up a translation key on UTF-8 bytes; null means the key is unknown.
 */
public final class LanguageLookup {

    private final Function<byte[], byte[]> lookup;

    public LanguageLookup(final Function<byte[], byte[]> lookup) {
        this.lookup = lookup;
    }

    public byte[] apply(final byte[] key) {
        return this.lookup.apply(key);
    }

}
