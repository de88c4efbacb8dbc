/*
 * Turns a geometry model into two Molang query functions that each look up a named vector and
 * return one axis of it. Bone pivots are copied out of the model once, when the map is built, so
 * later changes to the model are not seen. Locator offsets are used as given.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viafabricplus.bedrock.appearance.BedrockActorAnimation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.cube.converter.model.element.Parent;
import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Vector3f;

/**
 * Molang queries answered from geometry: get_default_bone_pivot(bone, axis) and
 * get_locator_offset(locator, axis), in Bedrock model space. Unknown names or axes give 0.
 */
final class BedrockGeometryQueries {
    private BedrockGeometryQueries() {
    }

    /**
     * With no locator offsets, every get_locator_offset call yields 0.
     */
    static Map<String, Object> of(final BedrockGeometryModel geometry) {
        return of(geometry, Map.of());
    }

    static Map<String, Object> of(final BedrockGeometryModel geometry, final Map<String, Vector3f> locatorOffsets) {
        final Map<String, Vector3f> pivots = new HashMap<>();
        for (final Parent bone : geometry.getParents()) {
            pivots.put(bone.getName(), new Vector3f(bone.getPivot().getX(), bone.getPivot().getY(), bone.getPivot().getZ()));
        }
        return Map.of(
            "get_default_bone_pivot", (BedrockActorAnimation.Query) arguments -> component(pivots, arguments),
            "get_locator_offset", (BedrockActorAnimation.Query) arguments -> component(locatorOffsets, arguments)
        );
    }

    private static float component(final Map<String, Vector3f> vectors, final List<Object> arguments) {
        // Argument 0 is the name, turned to text with String.valueOf. Argument 1 must be a number,
        // and its truncated int picks the axis, so 1.7 reads Y.
        if (arguments.size() < 2 || !(arguments.get(1) instanceof final Number axis)) return 0.0F;
        final Vector3f vector = vectors.get(String.valueOf(arguments.getFirst()));
        return vector == null || axis.intValue() < 0 || axis.intValue() > 2 ? 0.0F : vector.get(axis.intValue());
    }
}
