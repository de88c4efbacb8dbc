/*
 * Stores the "particle_effect" object of each file under particles/, bottom pack first, keyed by
 * its description identifier. A later pack's effect replaces the earlier one whole, and a file
 * missing those keys is dropped by DefinitionFiles.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

/**
 * The particle effects of particles/, keyed by identifier.
 */
public class ParticleDefinitions {

    private final Map<String, JsonObject> particles = new HashMap<>();

    public ParticleDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.each(storage, "particles/", json -> {
            final JsonObject effect = json.getAsJsonObject("particle_effect");
            this.particles.put(effect.getAsJsonObject("description").get("identifier").getAsString(), effect);
        });
    }

    public Map<String, JsonObject> particles() {
        return this.particles;
    }

}
