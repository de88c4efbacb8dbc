/*
 * Maps each geometry identifier to its locators by name. The map is built on the first get from
 * every document the supplier returns, and it is kept for all later calls. It reads both the
 * "minecraft:geometry" array layout and the older layout keyed by "geometry." names, and it parses
 * each geometry through BedrockModelLocators.model.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * The locators of every geometry in a set of model files, read on first use. Files come bottom
 * pack first, so a later definition of a geometry replaces an earlier one; a file that cannot be
 * read is reported and skipped.
 */
final class BedrockModelLocatorIndex {
    private final Supplier<List<Document>> documents;
    private final BiConsumer<String, Exception> onError;
    /**
     * This is null until the first get. Once loaded, even as an empty map, the documents are never
     * read again.
     */
    private Map<String, Map<String, BedrockModelLocators.Locator>> index;

    BedrockModelLocatorIndex(final Supplier<List<Document>> documents, final BiConsumer<String, Exception> onError) {
        this.documents = documents;
        this.onError = onError;
    }

    BedrockModelLocators.Locator get(final String geometry, final String locator) {
        if (this.index == null) this.index = this.load();
        final Map<String, BedrockModelLocators.Locator> locators = this.index.get(geometry);
        return locators == null ? null : locators.get(locator);
    }

    private Map<String, Map<String, BedrockModelLocators.Locator>> load() {
        final Map<String, Map<String, BedrockModelLocators.Locator>> index = new HashMap<>();
        for (final Document document : this.documents.get()) {
            try {
                // Reading the document can throw. Any RuntimeException, including one from a
                // malformed geometry below, ends this document, but the geometries it already
                // added stay in the index.
                final JsonObject json = document.json().get();
                if (json.has("minecraft:geometry")) {
                    for (final JsonElement element : json.getAsJsonArray("minecraft:geometry")) {
                        final JsonObject model = element.getAsJsonObject();
                        index.put(model.getAsJsonObject("description").get("identifier").getAsString(), BedrockModelLocators.model(model));
                    }
                } else {
                    for (final Map.Entry<String, JsonElement> entry : json.entrySet()) {
                        if (!entry.getKey().startsWith("geometry.") || !entry.getValue().isJsonObject()) continue;
                        // In the older layout, a key such as "geometry.a:geometry.b" is stored
                        // under the part before the colon, "geometry.a".
                        final int colon = entry.getKey().indexOf(':');
                        index.put(colon < 0 ? entry.getKey() : entry.getKey().substring(0, colon), BedrockModelLocators.model(entry.getValue().getAsJsonObject()));
                    }
                }
            } catch (final RuntimeException e) {
                // The error goes to the callback with the file name, and loading moves on to the
                // next document.
                this.onError.accept(document.file(), e);
            }
        }
        return index;
    }

    record Document(String file, Supplier<JsonObject> json) {
    }
}
