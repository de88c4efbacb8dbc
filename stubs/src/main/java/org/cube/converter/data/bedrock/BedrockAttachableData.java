// Stand-in for the entity-model converter's Bedrock attachable description (org.cube.converter.data.bedrock.BedrockAttachableData).
package org.cube.converter.data.bedrock;

import com.viaversion.viaversion.libs.gson.JsonObject;

/**
 * An attachable's description, read like a client entity's from {"minecraft:attachable": ...}.
 */
public final class BedrockAttachableData extends BedrockEntityData {
    private BedrockAttachableData(final JsonObject json) {
        super(json, "minecraft:attachable");
    }

    public static BedrockAttachableData fromJson(final JsonObject json) {
        return new BedrockAttachableData(json);
    }
}
