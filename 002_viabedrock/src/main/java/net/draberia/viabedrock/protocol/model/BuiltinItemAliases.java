/*
 * Rewrites native item names and metadata through tables that are read once from a bundled JSON
 * resource. rewrite first follows a redirect keyed either by the bare identifier or by the
 * identifier plus its metadata. Then, if the target has a callback, it lets that callback pick a
 * name from the metadata. The other methods query the same tables: the member lists behind
 * callbacks, and whether rewrite depends on metadata for a given identifier.
 */
package net.draberia.viabedrock.protocol.model;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class BuiltinItemAliases {

    /**
     * Loaded during class initialisation, so a bad resource makes the first use of any method
     * fail.
     */
    private static final Tables TABLES = load();

    private BuiltinItemAliases() {
    }

    /**
     * Follows one redirect step only before checking.
     */
    static boolean hasComplexAlias(final String name) {
        return TABLES.members.containsKey(redirect(name));
    }

    static List<String> members(final String name) {
        return TABLES.members.getOrDefault(redirect(name), List.of());
    }

    /**
     * Example: with no bare "a" redirect, "a" at metadata 3 tries the key "a:3", and metadata
     * Short.MAX_VALUE tries "a:0". A hit through a metadata key resets the metadata to 0 unless a
     * callback runs.
     */
    static NativeItemName rewrite(final NativeItemName query) {
        String redirected = TABLES.redirects.get(query.identifier());
        final boolean metadataRedirect = redirected == null;
        if (metadataRedirect) {
            redirected = TABLES.redirects.get(query.identifier() + ":" + (query.auxiliary() == Short.MAX_VALUE ? 0 : query.auxiliary()));
        }
        final var target = redirected != null ? NativeItemName.parse(redirected, query.auxiliary()) : query;
        final var callback = TABLES.callbacks.get(target.identifier());
        // The callback has already used the metadata to choose the name, so the result carries 0.
        if (callback != null) {
            return new NativeItemName(callback.target(target.auxiliary()), 0);
        }
        return redirected != null && metadataRedirect ? new NativeItemName(target.identifier(), 0) : target;
    }

    static boolean metadataIndependent(final String identifier) {
        final var redirected = TABLES.redirects.get(identifier);
        // A metadata-keyed redirect with no bare one makes the result depend on metadata. This
        // check scans every redirect key on each call.
        if (redirected == null && TABLES.redirects.keySet().stream().anyMatch(key -> key.startsWith(identifier + ":"))) {
            return false;
        }
        final var target = redirected != null ? NativeItemName.parse(redirected, 0) : new NativeItemName(identifier, 0);
        return !TABLES.callbacks.containsKey(target.identifier());
    }

    private static String redirect(final String name) {
        return TABLES.redirects.getOrDefault(name, name);
    }

    private static Tables load() {
        final String path = "/assets/viabedrock/data/bedrock/item_aliases.json";
        try (final InputStream stream = BuiltinItemAliases.class.getResourceAsStream(path)) {
            if (stream == null) {
                throw new IllegalStateException("Missing native item alias definitions");
            }
            final var data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 2 || data.get("protocol").getAsInt() != 2225) {
                throw new IllegalStateException("Item alias definitions do not match the target protocol");
            }
            final Map<String, String> redirects = new HashMap<>();
            data.getAsJsonObject("redirects").entrySet().forEach(entry -> redirects.put(entry.getKey(), entry.getValue().getAsString()));
            final Map<String, List<String>> members = new HashMap<>();
            data.getAsJsonObject("complexAliases").entrySet().forEach(entry -> members.put(entry.getKey(), entry.getValue().getAsJsonArray().asList().stream().map(JsonElement::getAsString).toList()));
            final Map<String, Callback> callbacks = new HashMap<>();
            // MEMBERS callbacks reuse the complexAliases list of the same key and take its first
            // member as the fallback. The other kinds read their own values array and fallback
            // string.
            data.getAsJsonObject("callbacks").entrySet().forEach(entry -> {
                final var value = entry.getValue().getAsJsonObject();
                final var kind = Kind.valueOf(value.get("kind").getAsString().toUpperCase(Locale.ROOT));
                final List<String> values = kind == Kind.MEMBERS ? members.get(entry.getKey()) : value.getAsJsonArray("values").asList().stream().map(JsonElement::getAsString).toList();
                if (values == null || kind == Kind.MEMBERS && values.isEmpty()) {
                    throw new IllegalStateException("Missing native alias callback values");
                }
                final String fallback = kind == Kind.MEMBERS ? values.getFirst() : value.get("fallback").getAsString();
                // The guard is compared with the metadata's low byte in Callback.target, so it
                // must fit 0 to 255. Kinds that don't use it store 0.
                final int guardLimit = kind == Kind.GUARDED_WORD || kind == Kind.SIGNED_REMAINDER ? value.get("guardLimit").getAsInt() : 0;
                if (guardLimit < 0 || guardLimit > 255) {
                    throw new IllegalStateException("Native alias callback guard exceeds its byte field");
                }
                callbacks.put(entry.getKey(), new Callback(kind, values, fallback, guardLimit));
            });
            // Callback keys and complex-alias keys must match exactly, and no redirect may point
            // to an empty name.
            if (!callbacks.keySet().equals(members.keySet()) || redirects.values().stream().anyMatch(String::isEmpty)) {
                throw new IllegalStateException("Incomplete native item alias callbacks");
            }
            return new Tables(Map.copyOf(redirects), Map.copyOf(members), Map.copyOf(callbacks));
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native item alias definitions", error);
        }
    }

    private record Tables(Map<String, String> redirects, Map<String, List<String>> members, Map<String, Callback> callbacks) {
    }

    private enum Kind {MEMBERS, WORD, GUARDED_WORD, SIGNED_REMAINDER}

    private record Callback(Kind kind, List<String> values, String fallback, int guardLimit) {

        private String target(final int auxiliary) {
            // Metadata is cut to signed 16 bits, so 65535 becomes -1, which MEMBERS and WORD send
            // to the fallback.
            final short value = (short) auxiliary;
            final int byteValue = value & 0xff;
            final int index = switch (this.kind) {
                case MEMBERS, WORD -> value;
                case GUARDED_WORD -> {
                    // Example: guardLimit 16 rejects 261 (low byte 5) but lets 272 (low byte 16)
                    // through as index 272.
                    if ((value & 0xffff) >= 256 && byteValue < this.guardLimit) {
                        throw new IllegalArgumentException("Metadata indexes outside native alias storage");
                    }
                    yield value;
                }
                case SIGNED_REMAINDER -> {
                    // Java's remainder keeps the dividend's sign, so a negative value not
                    // divisible by 4 throws when its low byte is under the guard. Example:
                    // guardLimit 255 rejects -3 (low byte 253), while -4 selects index 252.
                    if (value < 0 && byteValue < this.guardLimit && value % 4 < 0) {
                        throw new IllegalArgumentException("Metadata indexes outside native alias storage");
                    }
                    yield byteValue;
                }
            };
            // An index outside the list, negative ones included, gives the fallback instead of
            // throwing.
            return index >= 0 && index < this.values.size() ? this.values.get(index) : this.fallback;
        }

    }

}
