/*
 * Loads every JSON file under models/entity/, bottom pack first. BedrockGeometryModel.fromJson may
 * yield several geometries per file, and each is stored under its own identifier, so a higher pack
 * replaces only the geometries it redefines.
 */
package net.draberia.viabedrock.api.resourcepack.definition;

import java.util.HashMap;
import java.util.Map;

import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;

/**
 * The entity geometries of models/entity/, keyed by geometry identifier.
 */
public class ModelDefinitions {

    private final Map<String, BedrockGeometryModel> entityModels = new HashMap<>();

    public ModelDefinitions(final ResourcePackStorage storage) {
        DefinitionFiles.each(storage, "models/entity/", json -> {
            for (final BedrockGeometryModel model : BedrockGeometryModel.fromJson(json)) {
                this.entityModels.put(model.getIdentifier(), model);
            }
        });
    }

    public Map<String, BedrockGeometryModel> entityModels() {
        return this.entityModels;
    }

}
