/*
 * Stateless fluid helpers for Bedrock-style swimming, bubble columns and lava contact. Most
 * compute in float precision, rounding box corners and positions before deriving blocks or
 * surfaces. Callers combine the boolean checks with values such as look direction and breathing
 * point that they pass in.
 */
package com.viaversion.viafabricplus.bedrock.movement;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/// Bedrock fluid and swimming helpers.
public final class BedrockFluidPhysics {
    private BedrockFluidPhysics() {}

    /// Accelerates the vertical motion in a bubble column and caps it at the column's limit.
    public static float bubbleColumnY(final double motionY, final boolean descending, final boolean surface) {
        // Example: rising at the surface from 0.5 gives 0.6, under the 1.8 cap; descending away
        // from the surface from -0.29 gives -0.32, raised to the -0.3 floor.
        final float accelerated = (float) motionY + (descending ? -0.03F : surface ? 0.1F : 0.06F);
        return descending
            ? Math.max(surface ? -0.9F : -0.3F, accelerated)
            : Math.min(surface ? 1.8F : 0.7F, accelerated);
    }

    /// The block above the center of the box, computed in float precision.
    public static BlockPos aboveBodyCenter(final AABB box) {
        final float x = (float) box.minX + ((float) box.maxX - (float) box.minX) * 0.5F;
        final float y = (float) box.minY + ((float) box.maxY - (float) box.minY) * 0.5F;
        final float z = (float) box.minZ + ((float) box.maxZ - (float) box.minZ) * 0.5F;
        return BlockPos.containing(x, y, z).above();
    }

    public static boolean shouldCapSwimming(final double lookY, final boolean breathingInLiquid) {
        return lookY > 0.0 && !breathingInLiquid;
    }

    /// Whether the breathing point lies below the water surface of its block.
    public static boolean isHeadInWater(final BlockGetter level, final Vec3 breathingPoint) {
        final BlockPos position = BlockPos.containing((float) breathingPoint.x, (float) breathingPoint.y, (float) breathingPoint.z);
        final FluidState fluid = level.getFluidState(position);
        if (!fluid.is(FluidTags.WATER)) {
            return false;
        }
        // Falling water and full source water (amount 8) both yield depth 8 or 0, which
        // waterSurface treats as a full block.
        final int depth = fluid.getValue(FlowingFluid.FALLING)
            ? 8
            : 8 - fluid.getAmount();
        return (float) breathingPoint.y < waterSurface(position.getY(), depth);
    }

    /// Height of the water surface in a block with the given depth value.
    public static float waterSurface(final int blockY, final int depth) {
        // Depth 8 maps to 1 like depth 0, e.g. depth 0 gives surface blockY + 1 and depth 4 gives
        // blockY + 1 - 4/9.
        final int effectiveDepth = depth < 8 ? depth + 1 : 1;
        return blockY + 1 - (effectiveDepth / 9.0F - 1.0F / 9.0F);
    }

    public static boolean shouldSuppressLiquidJump(final float swimAmount, final boolean swimming, final boolean headInWater) {
        // Jumping is suppressed when swimming with the head out of water, or while the swim amount
        // is partway between 0 and 1.
        return swimming && !headInWater || swimAmount > 0.0F && swimAmount < 1.0F;
    }

    /// Swimming at the surface continues while the look direction is within 45 degrees of horizontal or points down.
    public static boolean canRemainSwimmingAtSurface(final Vec3 look) {
        final float x = (float) look.x;
        final float z = (float) look.z;
        // The angle is the arc cosine of the squared horizontal look length, in degrees, e.g. a
        // level look gives acos(1) = 0 and passes, while a squared length of 0.5 gives 60 and
        // passes only if the look points down.
        final float angle = (float) Math.acos(x * x + z * z) * (180F / (float) Math.PI);
        return angle <= 45.0F || look.y <= 0.0;
    }

    public static boolean canStartSwimming(final double lookY, final boolean breathingInAir, final boolean airAboveBodyCenter) {
        // Swimming can start when looking below the threshold, or otherwise only when neither the
        // breathing point nor the block above the body center is air.
        return lookY < 0.15000000596046448 || !breathingInAir && !airAboveBodyCenter;
    }

    public static boolean isInLava(final BlockGetter level, final AABB body) {
        final AABB box = lavaInteractionBox(body);
        // Every block touched by the shrunk box is scanned, corners floored inclusively, and the
        // first lava fluid found ends the scan.
        for (final BlockPos position : BlockPos.betweenClosed(
            Mth.floor(box.minX),
            Mth.floor(box.minY),
            Mth.floor(box.minZ),
            Mth.floor(box.maxX),
            Mth.floor(box.maxY),
            Mth.floor(box.maxZ)
        )) {
            if (level.getFluidState(position).is(FluidTags.LAVA)) {
                return true;
            }
        }
        return false;
    }

    /// Shrinks the box for lava checks; an axis with no interior collapses to its center.
    public static AABB lavaInteractionBox(final AABB body) {
        // A 0.6-wide, 1.8-tall body shrinks to 0.4 wide and 1.0 tall; a 0.6-tall body inverts on Y
        // and collapses to its middle.
        float minX = (float) body.minX + 0.1F;
        float maxX = (float) body.maxX - 0.1F;
        float minY = (float) body.minY + 0.4F;
        float maxY = (float) body.maxY - 0.4F;
        float minZ = (float) body.minZ + 0.1F;
        float maxZ = (float) body.maxZ - 0.1F;
        if (minX > maxX) {
            minX = maxX = ((float) body.minX + (float) body.maxX) * 0.5F;
        }
        if (minY > maxY) {
            minY = maxY = ((float) body.minY + (float) body.maxY) * 0.5F;
        }
        if (minZ > maxZ) {
            minZ = maxZ = ((float) body.minZ + (float) body.maxZ) * 0.5F;
        }
        return new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    public static AABB interactionBox(final AABB box) {
        // The vertical inset is capped at half the height, so a 0.6-tall box with inset 0.3
        // becomes a flat box at its middle instead of inverting.
        final double inset = Math.min(0.4, box.getYsize() * 0.5);
        return new AABB(
            box.minX,
            box.minY + inset,
            box.minZ,
            box.maxX,
            box.maxY - inset,
            box.maxZ
        );
    }
}
