// Stand-in for the game's net.minecraft.locale.Language: the translations of the current language.
package net.minecraft.locale;

import java.util.Map;

public final class Language {

    /**
     * The game's default instance holds the bundled English strings; here it starts empty.
     */
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> translations;

    public Language(final Map<String, String> translations) {
        this.translations = Map.copyOf(translations);
    }

    public static Language getInstance() {
        return instance;
    }

    /** Makes a loaded language current; until then every key shows as itself. */
    public static void inject(final Language language) {
        instance = language;
    }

    public String getOrDefault(final String key) {
        return this.translations.getOrDefault(key, key);
    }
}
