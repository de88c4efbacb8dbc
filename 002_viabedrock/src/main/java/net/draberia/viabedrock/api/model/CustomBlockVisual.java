/*
 * Carries one compiled custom block state as plain data; the record performs no validation or
 * copying, so maps and lists are kept exactly as the caller passed them.
 */
package net.draberia.viabedrock.api.model;

import java.util.List;
import java.util.Map;

/**
 * One custom block state as it goes into the generated Java pack: the Bedrock state it shows, the
 * Java carrier state, its model JSON (which may carry the viabedrock_culling and
 * viabedrock_lighting keys), textures keyed by the model's texture slot with their render
 * methods, and its physical properties. Gson stores it in the compiled-block cache.
 */
public record CustomBlockVisual(
    String bedrockState,
    int javaState,
    String modelJson,
    Map<String, String> textures,
    Map<String, String> textureRenderMethods,
    List<Box> collisionBoxes,
    List<Box> selectionBoxes,
    boolean occluding,
    int lightEmission,
    int lightDampening,
    CustomBlockOffset randomOffset
) {

    /**
     * Bounds as six doubles, minimum corner first; nothing here checks that each min is below its
     * max.
     */
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }
}
