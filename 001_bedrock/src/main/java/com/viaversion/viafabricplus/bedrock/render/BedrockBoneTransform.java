/*
 * Applies one part's local pose to a running matrix, so a caller can walk a bone chain and get a
 * bone's model-space matrix.
 */
package com.viaversion.viafabricplus.bedrock.render;

import net.minecraft.client.model.geom.ModelPart;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/** Composes a bone's local pose onto its parent's matrix, in model pixels. */
final class BedrockBoneTransform {
    private BedrockBoneTransform() {
    }

    /**
     * Multiplies the part's translation, Z-Y-X rotation and scale onto the matrix, as ModelPart
     * does when drawing. An entity-relative bone keeps only the position its parent gives it; its
     * rotation and scale are its own.
     */
    static Matrix4f compose(final Matrix4f matrix, final ModelPart part, final boolean entityRelative) {
        if (entityRelative) {
            // The pivot is carried through the parent matrix, and translation then resets the
            // matrix to that point alone, dropping the parent's rotation and scale.
            final Vector3f pivot = matrix.transformPosition(new Vector3f(part.x, part.y, part.z));
            matrix.translation(pivot);
        } else {
            matrix.translate(part.x, part.y, part.z);
        }
        return matrix.rotateZYX(part.zRot, part.yRot, part.xRot).scale(part.xScale, part.yScale, part.zScale);
    }
}
