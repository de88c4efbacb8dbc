/*
 * Converts a persona's animation entries to login claim maps, one per animation and in list order.
 * Each map keeps its keys in insertion order and holds Base64 of the bytes ImageType.getImageData
 * gives for the image, plus its width, height, type, frame count and expression; an empty list
 * gives an empty list.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.protocol.model.SkinData;
import net.draberia.viabedrock.protocol.types.primitive.ImageType;

/**
 * The animated layers of a persona as login claims.
 */
public final class BedrockPersonaAnimations {
    private BedrockPersonaAnimations() {
    }

    public static List<Map<String, Object>> claims(final List<SkinData.AnimationData> animations) {
        return animations.stream().map(animation -> {
            final Map<String, Object> claim = new LinkedHashMap<>();
            claim.put("Image", Base64.getEncoder().encodeToString(ImageType.getImageData(animation.image())));
            claim.put("ImageWidth", animation.image().getWidth());
            claim.put("ImageHeight", animation.image().getHeight());
            claim.put("Type", animation.type());
            claim.put("Frames", animation.frames());
            claim.put("AnimationExpression", animation.expression());
            return claim;
        }).toList();
    }
}
