// Stand-in for the game's net.minecraft.world.entity.PositionPath: where a received movement ends.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public record PositionPath(Vec3 endPosition) {
}
