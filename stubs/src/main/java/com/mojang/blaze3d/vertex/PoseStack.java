// Stand-in for the game's com.mojang.blaze3d.vertex.PoseStack.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionfc;

/** A stack of model transforms; push copies the top, the operations change the top. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        this.poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public Pose last() {
        return this.poses.getLast();
    }

    public void pushPose() {
        final Pose top = this.last();
        this.poses.addLast(new Pose(new Matrix4f(top.pose), new Matrix3f(top.normal)));
    }

    public void popPose() {
        this.poses.removeLast();
    }

    public boolean isEmpty() {
        return this.poses.size() == 1;
    }

    public void translate(final double x, final double y, final double z) {
        this.translate((float) x, (float) y, (float) z);
    }

    public void translate(final float x, final float y, final float z) {
        this.last().pose.translate(x, y, z);
    }

    public void scale(final float x, final float y, final float z) {
        final Pose top = this.last();
        top.pose.scale(x, y, z);
        // For a uniform scale the game only flips the signs of the normal matrix, while this
        // divides it by the factors; scaling by 2 halves the normals here but leaves them
        // unchanged in the game.
        if (x != 0.0F && y != 0.0F && z != 0.0F) top.normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
    }

    public void mulPose(final Quaternionfc rotation) {
        final Pose top = this.last();
        top.pose.rotate(rotation);
        top.normal.rotate(rotation);
    }

    public void mulPose(final Matrix4fc matrix) {
        final Pose top = this.last();
        top.pose.mul(matrix);
        top.normal.mul(new Matrix3f(matrix));
    }

    /** One stack entry: the position transform and the normal transform. */
    public static final class Pose {
        private final Matrix4f pose;
        private final Matrix3f normal;

        private Pose(final Matrix4f pose, final Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return this.pose;
        }

        public Matrix3f normal() {
            return this.normal;
        }
    }
}
