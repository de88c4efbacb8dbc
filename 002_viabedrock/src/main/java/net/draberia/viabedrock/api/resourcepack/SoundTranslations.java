/*
 * Collects top-level .lang files from a list of resource packs, keyed by lowercased language name,
 * and resolves translation keys from them. Each language is parsed on first lookup and cached in a
 * concurrent map. Packs passed to withOverrides form a new layer that is searched before the layer
 * it was made from. translate tries the requested language, then en_us, then returns the key
 * itself.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SoundTranslations {
    private final Map<String, List<byte[]>> sources;
    private final Map<String, Map<String, String>> languages = new ConcurrentHashMap<>();
    private final SoundTranslations inherited;

    public SoundTranslations(final List<Map<String, byte[]>> packs) {
        this(null, packs);
    }

    private SoundTranslations(final SoundTranslations inherited, final List<Map<String, byte[]>> packs) {
        this.inherited = inherited;
        final Map<String, List<byte[]>> sources = new HashMap<>();
        for (final Map<String, byte[]> pack : packs) {
            for (final Map.Entry<String, byte[]> entry : pack.entrySet()) {
                final String path = entry.getKey();
                // Only files directly under texts/ qualify, because the slash search from index 6
                // rejects subfolders. For "texts/en_US.lang" the language becomes "en_us". Each
                // byte array is cloned, so later changes to the caller's array do not reach the
                // stored copy.
                if (path.startsWith("texts/") && path.endsWith(".lang") && path.indexOf('/', 6) < 0) {
                    sources.computeIfAbsent(path.substring(6, path.length() - 5).toLowerCase(Locale.ROOT), key -> new ArrayList<>()).add(entry.getValue().clone());
                }
            }
        }
        sources.replaceAll((key, value) -> List.copyOf(value));
        this.sources = Map.copyOf(sources);
    }

    public SoundTranslations withOverrides(final List<Map<String, byte[]>> packs) {
        // Adds a layer only if some pack holds a qualifying .lang file; otherwise the same
        // instance comes back, so chains do not grow with empty layers.
        return packs.stream().flatMap(pack -> pack.keySet().stream())
            .anyMatch(path -> path.startsWith("texts/") && path.endsWith(".lang") && path.indexOf('/', 6) < 0)
            ? new SoundTranslations(this, packs)
            : this;
    }

    public String translate(final String key, final String language) {
        final String selected = this.lookup(key, language.toLowerCase(Locale.ROOT));
        if (selected != null) {
            return selected;
        }

        final String english = this.lookup(key, "en_us");
        return english == null ? key : english;
    }

    private String lookup(final String key, final String language) {
        // Languages absent from this layer skip the cache entirely, so readLanguage only runs for
        // names present in sources.
        final String translated = this.sources.containsKey(language)
            ? this.languages.computeIfAbsent(language, this::readLanguage).get(key)
            : null;
        // A key missing from this layer, including any key in a language this layer lacks, falls
        // through to the inherited layer.
        return translated == null && this.inherited != null
            ? this.inherited.lookup(key, language)
            : translated;
    }

    private Map<String, String> readLanguage(final String language) {
        final Map<String, String> translations = new HashMap<>();
        for (final byte[] bytes : this.sources.get(language)) {
            // Files are read in pack order and put overwrites, so a key in a later pack wins.
            // Splitting on \n leaves any \r, which trim removes.
            for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
                final int comment = line.indexOf("##");
                if (comment >= 0) {
                    line = line.substring(0, comment);
                }

                line = line.trim();
                final int separator = line.indexOf('=');
                // Lines without '=' or starting with it are dropped. The value keeps everything
                // after the first '=', so "a=b=c" maps a to "b=c".
                if (separator > 0) {
                    translations.put(line.substring(0, separator), line.substring(separator + 1));
                }
            }
        }
        return Map.copyOf(translations);
    }

}
