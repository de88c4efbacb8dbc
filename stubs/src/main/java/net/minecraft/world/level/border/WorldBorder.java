// Stand-in for the game's net.minecraft.world.level.border.WorldBorder: a square wall around the centre.
package net.minecraft.world.level.border;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class WorldBorder {

    private static final double FAR = 3.0E7D;

    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7D;

    public void setCenter(final double x, final double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(final double size) {
        this.size = size;
    }

    public double getMinX() {
        return this.centerX - this.size / 2.0D;
    }

    public double getMaxX() {
        return this.centerX + this.size / 2.0D;
    }

    public double getMinZ() {
        return this.centerZ - this.size / 2.0D;
    }

    public double getMaxZ() {
        return this.centerZ + this.size / 2.0D;
    }

    /** Whether the box is inside the border and within one block of it (the box's largest side). */
    public boolean isInsideCloseToBorder(final Entity entity, final AABB box) {
        final double margin = Math.max(Math.max(box.maxX - box.minX, box.maxY - box.minY), box.maxZ - box.minZ);
        final double distance = Math.min(Math.min(box.minX - this.getMinX(), this.getMaxX() - box.maxX),
            Math.min(box.minZ - this.getMinZ(), this.getMaxZ() - box.maxZ));
        return distance >= 0.0D && distance < margin + 1.0D;
    }

    /** The four walls outside the border, from far below to far above. */
    public VoxelShape getCollisionShape() {
        // Walls end FAR beyond the border and FAR up and down; the game's wall is unbounded
        // outside the border.
        return Shapes.or(Shapes.box(this.getMinX() - FAR, -FAR, this.getMinZ() - FAR, this.getMinX(), FAR, this.getMaxZ() + FAR),
            Shapes.box(this.getMaxX(), -FAR, this.getMinZ() - FAR, this.getMaxX() + FAR, FAR, this.getMaxZ() + FAR),
            Shapes.box(this.getMinX(), -FAR, this.getMinZ() - FAR, this.getMaxX(), FAR, this.getMinZ()),
            Shapes.box(this.getMinX(), -FAR, this.getMaxZ(), this.getMaxX(), FAR, this.getMaxZ() + FAR));
    }
}
