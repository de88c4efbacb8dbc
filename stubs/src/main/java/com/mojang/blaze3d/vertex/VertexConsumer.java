// Stand-in for the game's com.mojang.blaze3d.vertex.VertexConsumer.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2fc;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Receives vertices one attribute at a time. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setColor(int argb);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setUv3(float u, float v);

    VertexConsumer setNormal(float x, float y, float z);

    VertexConsumer setLineWidth(float width);

    /** Adds a vertex transformed by the pose. */
    default VertexConsumer addVertex(final Matrix4fc pose, final float x, final float y, final float z) {
        final Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return this.addVertex(position.x(), position.y(), position.z());
    }

    /** Adds a GUI vertex transformed by a 2D pose. */
    default VertexConsumer addVertexWith2DPose(final Matrix3x2fc pose, final float x, final float y) {
        final Vector2f position = pose.transformPosition(x, y, new Vector2f());
        return this.addVertex(position.x(), position.y(), 0.0F);
    }
}
