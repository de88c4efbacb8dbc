// Stand-in for the game's net.minecraft.client.model.geom.ModelPart.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.joml.Quaternionf;

/**
 * A node of a model: boxes plus named children, posed by a position (pixels), rotation (radians,
 * applied Z, Y, X) and scale. The children map is used as given, so whoever built it can swap
 * children later.
 */
public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(final List<Cube> cubes, final Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public List<Cube> cubes() {
        return this.cubes;
    }

    public PartPose storePose() {
        return new PartPose(this.x, this.y, this.z, this.xRot, this.yRot, this.zRot, this.xScale, this.yScale, this.zScale);
    }

    public void loadPose(final PartPose pose) {
        this.x = pose.x();
        this.y = pose.y();
        this.z = pose.z();
        this.xRot = pose.xRot();
        this.yRot = pose.yRot();
        this.zRot = pose.zRot();
        this.xScale = pose.xScale();
        this.yScale = pose.yScale();
        this.zScale = pose.zScale();
    }

    public PartPose getInitialPose() {
        return this.initialPose;
    }

    public void setInitialPose(final PartPose pose) {
        this.initialPose = pose;
    }

    public void resetPose() {
        this.loadPose(this.initialPose);
    }

    public void setPos(final float x, final float y, final float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void setRotation(final float xRot, final float yRot, final float zRot) {
        this.xRot = xRot;
        this.yRot = yRot;
        this.zRot = zRot;
    }

    public boolean hasChild(final String name) {
        return this.children.containsKey(name);
    }

    public ModelPart getChild(final String name) {
        final ModelPart child = this.children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    /** This part and every part below it, parents first. */
    public List<ModelPart> getAllParts() {
        final List<ModelPart> parts = new ArrayList<>();
        parts.add(this);
        for (final ModelPart child : this.children.values()) parts.addAll(child.getAllParts());
        return parts;
    }

    /** Applies this part's pose to the stack: offset in blocks (1/16 of a pixel unit), rotation, scale. */
    public void translateAndRotate(final PoseStack poses) {
        poses.translate(this.x / 16.0F, this.y / 16.0F, this.z / 16.0F);
        if (this.xRot != 0.0F || this.yRot != 0.0F || this.zRot != 0.0F) poses.mulPose(new Quaternionf().rotationZYX(this.zRot, this.yRot, this.xRot));
        if (this.xScale != 1.0F || this.yScale != 1.0F || this.zScale != 1.0F) poses.scale(this.xScale, this.yScale, this.zScale);
    }

    /** Draws the visible part and its children into the buffer; the stand-in draws no vertices, it only walks the tree. */
    public void render(final PoseStack poses, final VertexConsumer buffer, final int light, final int overlay, final int color) {
        // skipDraw is never read here; in the game it stops only this part's own cubes from being
        // drawn while its children still render, and a part with no cubes and no children is
        // skipped.
        if (!this.visible) return;
        poses.pushPose();
        this.translateAndRotate(poses);
        for (final ModelPart child : this.children.values()) child.render(poses, buffer, light, overlay, color);
        poses.popPose();
    }

    /** A box of the part, in pixels, mapped to a texture region starting at (u, v). */
    public record Cube(float minX, float minY, float minZ, float maxX, float maxY, float maxZ, float u, float v) {
    }

    private List<Polygon> polygons = List.of();

    /** A part that also carries free polygons, such as a mesh that is not made of boxes. */
    public ModelPart(final List<Cube> cubes, final List<Polygon> polygons, final Map<String, ModelPart> children) {
        this(cubes, children);
        this.polygons = List.copyOf(polygons);
    }

    public List<Polygon> polygons() {
        return this.polygons;
    }

    /** A face of the part, its corners in drawing order, in pixels with texture coordinates in 0..1. */
    public record Polygon(List<Vertex> vertices, float normalX, float normalY, float normalZ) {
    }

    public record Vertex(float x, float y, float z, float u, float v) {
    }
}
