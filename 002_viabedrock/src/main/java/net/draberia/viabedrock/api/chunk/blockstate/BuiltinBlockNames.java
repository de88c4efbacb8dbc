/*
 * Holds a fixed lookup from a block identifier to a name key, read once at class load from a
 * bundled JSON resource whose format and protocol fields must match the expected values. A
 * missing, unreadable or mismatched file throws from the static initializer, so the class fails to
 * initialize. get returns null for identifiers that are not in the file.
 */
package net.draberia.viabedrock.api.chunk.blockstate;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class BuiltinBlockNames {

    private static final Map<String, String> NAMES = load();

    /**
     * Not instantiable; all access goes through the static get.
     */
    private BuiltinBlockNames() {
    }

    public static String get(final String identifier) {
        return NAMES.get(identifier);
    }

    private static Map<String, String> load() {
        try (final InputStream stream = BuiltinBlockNames.class.getResourceAsStream("/assets/viabedrock/data/bedrock/block_name_keys.json")) {
            if (stream == null) {
                throw new IllegalStateException("Missing native block name keys");
            }
            final JsonObject data = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            if (data.get("format").getAsInt() != 1 || data.get("protocol").getAsInt() != 2225) {
                throw new IllegalStateException("Native block names do not match the target protocol");
            }
            final Map<String, String> names = new HashMap<>();
            data.getAsJsonObject("names").entrySet().forEach(entry -> names.put(entry.getKey(), entry.getValue().getAsString()));
            return Map.copyOf(names);
        } catch (final IOException error) {
            throw new IllegalStateException("Failed to load native block name keys", error);
        }
    }
}
