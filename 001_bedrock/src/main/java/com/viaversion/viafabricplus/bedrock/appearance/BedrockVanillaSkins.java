/*
 * Loads a humanoid geometry JSON resource bundled with the add-on once, on the first request, and
 * keeps the parsed object. Each call hands out a deep copy so that callers cannot change the
 * cached parse. The method is synchronized, so concurrent first calls parse the file only once.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

/**
 * The standard humanoid skin geometries (geometry.humanoid.custom and its slim variant) shipped
 * with the add-on.
 */
public final class BedrockVanillaSkins {
    private static final String RESOURCE = "/assets/viafabricplus-bedrock/skins/humanoid.geo.json";
    /**
     * Null until the first successful call to geometry(). After that it holds the parsed document
     * for the life of the class.
     */
    private static JsonObject geometry;

    private BedrockVanillaSkins() {
    }

    /**
     * @return a copy of the geometry document, so callers may change it
     */
    public static synchronized JsonObject geometry() {
        if (geometry == null) {
            try (InputStream stream = BedrockVanillaSkins.class.getResourceAsStream(RESOURCE)) {
                // A missing resource or a read failure comes out as an UncheckedIOException. The
                // cache then stays null, so the next call tries the load again.
                if (stream == null) throw new IOException("The add-on does not include " + RESOURCE);
                geometry = JsonParser.parseString(new String(stream.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (final IOException missing) {
                throw new UncheckedIOException(missing);
            }
        }
        return geometry.deepCopy();
    }
}
