/*
 * Reads sounds/sound_definitions.json from each pack that has it, bottom to top, and stores each
 * object-valued event under its name. A higher pack replaces an event's whole object, and events
 * it does not name keep the lower pack's entry.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The sound events of sounds/sound_definitions.json, keyed by event name.
 */
public class SoundDefinitions {

    private final Map<String, JsonObject> soundDefinitions = new HashMap<>();

    public SoundDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.file(storage, "sounds/sound_definitions.json", json -> {
            // Newer files nest the events under "sound_definitions".
            final JsonObject definitions = json.has("sound_definitions") ? json.getAsJsonObject("sound_definitions") : json;
            for (final Map.Entry<String, JsonElement> entry : definitions.entrySet()) {
                // Primitive members, such as a format version, are not events and are skipped.
                if (entry.getValue().isJsonObject()) this.soundDefinitions.put(entry.getKey(), entry.getValue().getAsJsonObject());
            }
        });
    }

    public Map<String, JsonObject> soundDefinitions() {
        return this.soundDefinitions;
    }

}
