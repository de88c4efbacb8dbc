/*
 * An entity for actor types defined by the server's packs. It adds no state of its own; the caller
 * picks the Java type that shows it. EvaluatedModel carries what its render controllers resolved
 * to: geometry, textures, materials in order, lighting and UV animation.
 */
package net.draberia.viabedrock.api.model.entity;

import com.viaversion.viaversion.api.minecraft.entities.EntityTypes26_3;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;

import org.cube.converter.data.bedrock.controller.BedrockRenderController;

/**
 * An actor of a type the server's packs define.
 */
public class CustomEntity extends Entity {

    /**
     * javaType is whatever Java entity type the caller chose to display this actor.
     */
    public CustomEntity(final long uniqueId, final long runtimeId, final int javaId, final UUID javaUuid, final EntityTypes26_3 javaType) {
        super(uniqueId, runtimeId, javaId, javaUuid, javaType);
    }

    /**
     * One model of the actor as its render controllers resolved it.
     */
    public record EvaluatedModel(String key, String geometryValue, List<String> textureValues, LinkedHashMap<String, String> materials,
                                 boolean ignoreLighting, float lightColorMultiplier, BedrockRenderController.UvAnimation uvAnimation) {
    }

}
