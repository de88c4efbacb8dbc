/*
 * Adapts a client level to the world queries of the follow camera and the raycaster: a solid-block
 * test, segment casts and per-block boxes. With a null level, nothing is solid and no block is
 * reported. base describes a block's main content: none for air, the fluid for liquid blocks, the
 * union of camera and selection boxes for custom Bedrock blocks, and the collision shape's bounds
 * for others. extra reports a fluid held inside a non-liquid block.
 */
package com.viaversion.viafabricplus.bedrock.camera;

import com.viaversion.viafabricplus.bedrock.block.BedrockCustomBlocks;

import java.util.List;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.draberia.viabedrock.api.model.CameraFollowRuntime;
import net.draberia.viabedrock.api.model.CameraPose;
import net.draberia.viabedrock.api.model.CameraRaycast;
import net.draberia.viabedrock.api.model.CustomBlockVisual;

final class BedrockCameraWorld implements CameraFollowRuntime.World, CameraRaycast.World {
    private final ClientLevel level;

    BedrockCameraWorld(final ClientLevel level) {
        this.level = level;
    }

    @Override
    public boolean insideSolidBlock(final CameraPose.Vector origin) {
        if (level == null) return false;
        final BlockState state = level.getBlockState(
                BlockPos.containing(origin.x(), origin.y(), origin.z()));
        final var custom = BedrockCustomBlocks.current(state);
        // Custom blocks use their definition's occluding flag; vanilla blocks use isSolidRender.
        return custom != null ? custom.definition().occluding() : state.isSolidRender();
    }

    public CameraPose.Vector cast(final CameraPose.Vector start, final CameraPose.Vector end) {
        final CameraRaycast.Hit hit = CameraRaycast.cast(start, end, this);
        // Returns the hit position, or null when the segment hits nothing.
        return hit != null ? hit.position() : null;
    }

    public CameraRaycast.Block base(final int x, final int y, final int z) {
        if (level == null) return null;
        final var pos = new BlockPos(x, y, z);
        final BlockState state = level.getBlockState(pos);
        if (state.isAir()) return null;
        if (state.getBlock() instanceof LiquidBlock) {
            return liquid(state.getFluidState());
        }

        final var custom = BedrockCustomBlocks.current(state);
        if (custom != null) {
            final var definition = custom.definition();
            return new CameraRaycast.Block(
                    null,
                    false,
                    envelope(definition.cameraBoxesAt(x, y, z)),
                    envelope(definition.selectionBoxesAt(x, y, z)),
                    CameraRaycast.Pick.ALWAYS
            );
        }

        final var shape = state.getCollisionShape(level, pos);
        if (shape.isEmpty()) return null;
        // Uses the bounding box of the whole shape. A bottom slab at (3, 64, 5) spans y 0 to 0.5
        // locally, which gives a box from 64 to 64.5.
        final AABB bounds = shape.bounds();
        final var box = new CameraRaycast.Box(
                x + (float) bounds.minX,
                y + (float) bounds.minY,
                z + (float) bounds.minZ,
                x + (float) bounds.maxX,
                y + (float) bounds.maxY,
                z + (float) bounds.maxZ
        );
        // The same box serves as both the camera box and the selection box.
        return new CameraRaycast.Block(null, false, box, box, CameraRaycast.Pick.ALWAYS);
    }

    public CameraRaycast.Block extra(final int x, final int y, final int z) {
        if (level == null) return null;
        final BlockState state = level.getBlockState(new BlockPos(x, y, z));
        // Liquid blocks are left to base and fluid-free blocks are skipped; for example, a
        // waterlogged block yields a water entry.
        if (state.getBlock() instanceof LiquidBlock
                || state.getFluidState().isEmpty()) {
            return null;
        }
        return liquid(state.getFluidState());
    }

    private static CameraRaycast.Block liquid(final FluidState fluid) {
        // Water and lava are grouped by tag; any other fluid is keyed by its own type.
        final Object material = fluid.is(FluidTags.WATER)
                ? FluidTags.WATER
                : fluid.is(FluidTags.LAVA) ? FluidTags.LAVA : fluid.getType();
        return new CameraRaycast.Block(material, true, null, null, CameraRaycast.Pick.LIQUID);
    }

    private static CameraRaycast.Box envelope(final List<CustomBlockVisual.Box> boxes) {
        // An empty list yields no box.
        if (boxes.isEmpty()) return null;
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;
        // Takes the union bounding box of all boxes; for example, y ranges 0 to 0.5 and 0.5 to 1
        // merge into 0 to 1.
        for (final CustomBlockVisual.Box box : boxes) {
            minX = Math.min(minX, (float) box.minX());
            minY = Math.min(minY, (float) box.minY());
            minZ = Math.min(minZ, (float) box.minZ());
            maxX = Math.max(maxX, (float) box.maxX());
            maxY = Math.max(maxY, (float) box.maxY());
            maxZ = Math.max(maxZ, (float) box.maxZ());
        }
        return new CameraRaycast.Box(minX, minY, minZ, maxX, maxY, maxZ);
    }
}
