/*
 * Loads per-language emote texts from .lang files and renders them for chat. read parses the files
 * into an unmodifiable language map. message and title look up a key, falling back to en_us.
 * format turns the '@' and '&' markers into the player name and § color codes. Repeat is separate
 * state that throttles repeated emotes and decides when the alternate text is used.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BedrockEmoteMessages {
    /**
     * Maps a lowercase language code such as en_us to whichever of the three persona keys its file
     * defined.
     */
    private final Map<String, Map<String, String>> languages;

    private BedrockEmoteMessages(final Map<String, Map<String, String>> languages) {
        this.languages = Map.copyOf(languages);
    }

    /**
     * Accepts both top-level and texts/ paths, so texts/en_US.lang and en_us.lang name the same
     * language. Such duplicates are allowed only when their kept messages are equal; otherwise the
     * whole load fails.
     */
    static BedrockEmoteMessages read(final Map<String, byte[]> files) throws IOException {
        final Map<String, Map<String, String>> languages = new HashMap<>();
        for (final Map.Entry<String, byte[]> file : files.entrySet()) {
            String path = file.getKey();
            if (path.startsWith("texts/")) {
                path = path.substring(6);
            }
            if (path.contains("/") || !path.endsWith(".lang")) {
                continue;
            }
            final String language = path.substring(0, path.length() - 5).toLowerCase(Locale.ROOT);
            if (!language.matches("[a-z]{2,3}_[a-z]{2}")) {
                continue;
            }
            // The limit is 64 << 10 = 65536 bytes. It is checked before decoding, so an oversized
            // file aborts the whole load instead of being skipped.
            if (file.getValue().length > 64 << 10) {
                throw new IOException("The emote translation file is too large");
            }
            final Map<String, String> messages = new HashMap<>();
            // \R splits on any line break, so CRLF and LF files parse alike.
            for (String line : new String(file.getValue(), StandardCharsets.UTF_8).split("\\R")) {
                if (line.startsWith("\uFEFF")) {
                    line = line.substring(1);
                }
                // Everything from the first ## onward is a comment, so a value cannot contain ##.
                final int comment = line.indexOf("##");
                if (comment >= 0) {
                    line = line.substring(0, comment);
                }
                final int equals = line.indexOf('=');
                if (equals < 0) {
                    continue;
                }
                final String key = line.substring(0, equals).strip();
                if (!key.equals("persona.offer.title")
                    && !key.equals("persona.emote.chat_message")
                    && !key.equals("persona.emote.easter_egg")) {
                    continue;
                }
                final String value = line.substring(equals + 1).strip();
                if (value.length() > 4096) {
                    throw new IOException("The emote translation is too long");
                }
                messages.put(key, value);
            }
            // putIfAbsent keeps the first file's messages, and a later duplicate is compared
            // against that stored copy.
            final Map<String, String> previous = languages.putIfAbsent(language, Map.copyOf(messages));
            if (previous != null && !previous.equals(messages)) {
                throw new IOException("The emote has ambiguous translations");
            }
        }
        return new BedrockEmoteMessages(languages);
    }

    String message(final String language, final boolean alternate, final String player) {
        final String key = alternate ? "persona.emote.easter_egg" : "persona.emote.chat_message";
        return format(translation(language, key), player);
    }

    String title(final String language) {
        return translation(language, "persona.offer.title");
    }

    private String translation(final String language, final String key) {
        // A missing language or key falls back to the en_us entry, then to an empty string. The
        // fallback lookup is evaluated on every call.
        return languages.getOrDefault(language.toLowerCase(Locale.ROOT), Map.of())
            .getOrDefault(key, languages.getOrDefault("en_us", Map.of()).getOrDefault(key, ""));
    }

    // '@' becomes the player name, '&' toggles highlighting and '\' escapes a following '@' or '&'
    static String format(final String template, final String player) {
        final StringBuilder result = new StringBuilder();
        boolean highlighted = false;
        // For "@ waves &hi&" with player Steve, the loop emits §bSteve§r, then " waves " and §a at
        // the first &, then "hi" and §r at the second, giving "§bSteve§r waves §ahi§r".
        for (int cursor = 0; cursor < template.length();) {
            final int escape = next(template, '\\', cursor);
            final int actor = next(template, '@', cursor);
            final int highlight = next(template, '&', cursor);
            // A backslash escapes only when it comes before both the nearest @ and the nearest &,
            // and directly precedes one of them. The next character is then copied literally, and
            // both characters are consumed.
            if (escape < actor && escape < highlight && (actor - escape == 1 || highlight - escape == 1)) {
                result.append(template, cursor, escape).append(template.charAt(escape + 1));
                cursor = escape + 2;
            } else if (actor < highlight) {
                result.append(template, cursor, actor).append("§b").append(player).append("§r");
                cursor = actor + 1;
            } else if (highlight != Integer.MAX_VALUE) {
                result.append(template, cursor, highlight).append(highlighted ? "§r" : "§a");
                highlighted = !highlighted;
                cursor = highlight + 1;
            } else {
                // With no markers left, the tail is copied and an open highlight is closed.
                result.append(template, cursor, template.length());
                if (highlighted) {
                    result.append("§r");
                }
                break;
            }
        }
        return result.toString();
    }

    private static int next(final String value, final char marker, final int cursor) {
        final int index = value.indexOf(marker, cursor);
        // Integer.MAX_VALUE stands for an absent marker, so it compares as later than any real
        // index.
        return index < 0 ? Integer.MAX_VALUE : index;
    }

    /**
     * Holds the last emote, the time its 30-second streak window ends, and how many unthrottled
     * repeats it has counted.
     */
    static final class Repeat {
        private UUID previous;
        private long deadline;
        private int count;

        // null when throttled, true on every fifth repeat of the same emote, false otherwise
        Boolean select(final UUID emote, final long nowMillis) {
            // A different emote, or a gap past the deadline, starts a new streak even when this
            // call is then throttled.
            if (!emote.equals(previous) || nowMillis > deadline) {
                count = 0;
                previous = emote;
            }
            // The deadline was last set to the previous call time plus 30000, so this demands 1500
            // ms since that call. For example, calls at 0 and 1000 give 1500 > 1000, which is
            // throttled. The initial deadline of 0 lets the first call through.
            final boolean allowed = deadline - 28_500 <= nowMillis;
            // This is updated even on throttled calls, so rapid calls keep pushing both the
            // throttle and the streak window forward.
            deadline = nowMillis + 30_000;
            if (!allowed) {
                return null;
            }
            // The same emote at 0, 2000, 4000, 6000 and 8000 ms returns false four times, then
            // true.
            if (++count < 5) {
                return false;
            }
            // A full reset, so the next call starts a fresh streak and is not throttled.
            count = 0;
            previous = null;
            deadline = 0;
            return true;
        }
    }
}
