/*
 * Parses a three-bone Bedrock geometry and checks how BedrockGeometry.animatedModel turns it into
 * model parts. Cube coordinates become relative to the bone's pivot with Y flipped, and inflate
 * grows a cube on every side. Bone rotation turns into radians, and per-face UVs are divided by
 * the texture size.
 */
package com.viaversion.viafabricplus.bedrock.render;

import com.viaversion.viaversion.libs.gson.JsonParser;

import java.util.List;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

import org.cube.converter.model.impl.bedrock.BedrockGeometryModel;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class BedrockGeometryTest {
    private static final String GEOMETRY = """
        {"format_version": "1.12.0", "minecraft:geometry": [{
          "description": {"identifier": "geometry.test", "texture_width": 64, "texture_height": 32},
          "bones": [
            {"name": "body", "pivot": [0, 24, 0], "cubes": [{"origin": [-4, 12, -2], "size": [8, 12, 4], "uv": [16, 16]}]},
            {"name": "head", "parent": "body", "pivot": [0, 24, 0], "rotation": [10, 0, 0],
             "cubes": [{"origin": [-4, 24, -4], "size": [8, 8, 8], "uv": [0, 0], "inflate": 0.5}]},
            {"name": "arm", "parent": "body", "pivot": [-5, 22, 0],
             "cubes": [{"origin": [-8, 12, -2], "size": [3, 12, 4], "uv": {"north": {"uv": [40, 20], "uv_size": [3, 12]}}}]}
          ]}]}
        """;

    @Test
    void geometryBecomesPartsAtTheirPivots() {
        final BedrockGeometryModel geometry = BedrockGeometryModel.fromJson(JsonParser.parseString(GEOMETRY).getAsJsonObject()).getFirst();
        final BedrockAnimatedModel model = BedrockGeometry.animatedModel(geometry, Map.of());

        final ModelPart body = model.model().root().getChild("body");
        // Body cube origin y 12 and height 12 against pivot y 24 gives a top of 24 − 24 = 0 and a
        // bottom of 24 − 12 = 12; x spans −4..4 and z spans −2..2.
        assertEquals(List.of(new ModelPart.Cube(-4, 0, -2, 4, 12, 2, 16, 16)), body.getChild("cube_0").cubes());
        final ModelPart head = body.getChild("head");
        assertEquals((float) Math.toRadians(10), head.xRot);
        // Head top 24 − 32 = −8, bottom 0, x and z ±4, each widened by the 0.5 inflate to
        // −8.5..0.5 and ±4.5.
        assertEquals(List.of(new ModelPart.Cube(-4.5F, -8.5F, -4.5F, 4.5F, 0.5F, 4.5F, 0, 0)), head.getChild("cube_0").cubes());
        // The arm hangs 5 pixels to the side and 2 below the body's pivot, which sits 24 up.
        assertEquals(new Vector3f(-5, 2, 0), model.boneMatrix("arm").getTranslation(new Vector3f()));
        final ModelPart.Polygon north = body.getChild("arm").getChild("cube_0").polygons().getFirst();
        // Arm cube x −8 minus pivot x −5 gives −3, and pivot y 22 minus the top at 24 gives −2;
        // the north UV 40,20 is divided by the 64 by 32 texture size.
        assertEquals(new ModelPart.Vertex(-3, -2, -2, 40 / 64F, 20 / 32F), north.vertices().get(1));
    }
}
