/*
 * Parses particle definition bytes as UTF-8 JSON and returns the document only when
 * particle_effect.description.identifier is a non-blank string. Null input, input over the size
 * cap, malformed JSON and missing members all end in IOException, because Gson's runtime
 * exceptions are wrapped, so callers handle one checked failure.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Reads one particle definition file and checks that it names its effect.
 */
final class BedrockParticleDefinition {
    /**
     * 1 << 20 is 1,048,576 bytes; longer input is refused before any parsing.
     */
    private static final int MAX_BYTES = 1 << 20;

    private BedrockParticleDefinition() {
    }

    static JsonObject read(final byte[] bytes) throws IOException {
        if (bytes == null || bytes.length > MAX_BYTES) throw new IOException("Missing or oversized particle definition");
        try {
            final JsonObject document = JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
            final JsonObject description = document.getAsJsonObject("particle_effect").getAsJsonObject("description");
            if (description.get("identifier").getAsString().isBlank()) throw new IOException("Particle definition without identifier");
            return document;
        } catch (final RuntimeException invalid) {
            throw new IOException("Invalid particle definition", invalid);
        }
    }
}
