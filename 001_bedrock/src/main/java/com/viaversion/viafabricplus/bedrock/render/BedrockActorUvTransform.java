/*
 * Applies a UV offset and scale to a texture matrix; IDENTITY leaves coordinates unchanged.
 */
package com.viaversion.viafabricplus.bedrock.render;

import org.joml.Matrix4f;

/** A render controller's UV animation: texture coordinates become uv * scale + offset. */
public record BedrockActorUvTransform(float offsetX, float offsetY, float scaleX, float scaleY) {
    public static final BedrockActorUvTransform IDENTITY = new BedrockActorUvTransform(0.0F, 0.0F, 1.0F, 1.0F);

    /// A copy of the texture matrix with the offset and scale applied to its input coordinates.
    public Matrix4f apply(final Matrix4f texture) {
        // Translating and then scaling on the copy means a point is scaled first and offset
        // second; the caller's matrix is not modified.
        return new Matrix4f(texture).translate(this.offsetX, this.offsetY, 0.0F).scale(this.scaleX, this.scaleY, 1.0F);
    }
}
