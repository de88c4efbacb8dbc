/*
 * Builds an English translation table from the en_US.lang files of a pack stack and answers plain
 * and formatted lookups against it. Both constructors end in one merged, immutable map wrapped in
 * a byte-based LanguageLookup. The translate methods pass that lookup to LanguageTranslations, and
 * get, lookup and formatInteger query it directly.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.draberia.viabedrock.api.io.NbtUtf8;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

public class TextDefinitions {

    private final LanguageLookup language;

    public TextDefinitions(final ResourcePackStorage resourcePackStorage) {
        this(resourcePackStorage.getPackStackBottomToTop());
    }

    public TextDefinitions(final Iterable<ResourcePack> packs) {
        final Map<String, String> translations = new HashMap<>();
        // Packs are visited bottom to top and putAll overwrites, so a key defined by several packs
        // takes its value from the topmost one.
        for (final ResourcePack pack : packs) {
            if (!pack.content().contains("texts/en_US.lang")) continue;
            translations.putAll(pack.content().getLang("texts/en_US.lang"));
        }
        final Map<String, String> snapshot = Map.copyOf(translations);
        // Keys and values cross the lookup as encoded bytes, and a missing key yields null.
        this.language = new LanguageLookup(key -> {
            final String value = snapshot.get(NbtUtf8.decode(key));
            return value == null ? null : NbtUtf8.encode(value);
        });
    }

    public String translate(final String text, final Object... args) {
        // Each argument becomes text through String.valueOf, so a null argument turns into "null".
        return NbtUtf8.decode(this.translate(NbtUtf8.encode(text), Arrays.stream(args).map(arg -> NbtUtf8.encode(String.valueOf(arg))).toList()));
    }

    public byte[] translate(final byte[] text, final List<byte[]> arguments) {
        return LanguageTranslations.translate(text, arguments, this.language);
    }

    public String get(final String key) {
        final byte[] value = this.language.apply(NbtUtf8.encode(key));
        // A missing key returns the key itself, which formatInteger then uses as its format
        // string.
        return value == null ? key : NbtUtf8.decode(value);
    }

    public Function<String, String> lookup() {
        return this::get;
    }

    public String formatInteger(final String key, final int value) {
        return LanguageIntegerFormat.format(this.get(key), value);
    }

}
