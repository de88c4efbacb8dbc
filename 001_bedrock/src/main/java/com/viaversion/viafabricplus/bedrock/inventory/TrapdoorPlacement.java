/*
 * Remembers the facing, half, support block and hit point of the first trapdoor placed, and makes
 * later placements follow them. remember captures the state once; allows, apply and clickPosition
 * then read it; clear resets it so the next trapdoor placement is remembered again.
 */
package com.viaversion.viafabricplus.bedrock.inventory;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.phys.Vec3;

/// Keeps the orientation and click of the first placed trapdoor so that later
/// placements reuse it until the state is cleared.
public final class TrapdoorPlacement {
    private Direction facing;
    private Half half;
    private BlockPos support;
    private Vec3 initialHit;

    /**
     * All four fields are set together in remember and nulled together in clear, so facing alone
     * tells whether a placement is remembered.
     */
    public boolean active() {
        return facing != null;
    }

    public void remember(final BlockState state, final BlockPos support, final Vec3 hit) {
        // Only the first trapdoor placement is remembered; later ones must not replace it.
        if (active() || !(state.getBlock() instanceof TrapDoorBlock)) {
            return;
        }
        this.facing = state.getValue(TrapDoorBlock.FACING);
        this.half = state.getValue(TrapDoorBlock.HALF);
        // The support position is stored as an immutable copy, so changes to the caller's position
        // after this call do not move it.
        this.support = support.immutable();
        this.initialHit = hit;
    }

    /**
     * While a placement is remembered, a non-trapdoor state is only allowed at the remembered
     * support position; trapdoors are allowed anywhere.
     */
    public boolean allows(final BlockPos target, final BlockState state) {
        return !active()
            || state.getBlock() instanceof TrapDoorBlock
            || target.equals(this.support);
    }

    /**
     * Only FACING and HALF are overridden; other trapdoor properties, and every non-trapdoor
     * state, pass through unchanged.
     */
    public BlockState apply(final BlockState state) {
        if (!active() || !(state.getBlock() instanceof TrapDoorBlock)) {
            return state;
        }
        return state
            .setValue(TrapDoorBlock.FACING, this.facing)
            .setValue(TrapDoorBlock.HALF, this.half);
    }

    /**
     * Returns the click offset inside the block, e.g. hit (10.5, 64.2, 3.9) on target (10, 64, 3)
     * gives (0.5, 0.2, 0.9); while active, the first hit relative to its support replaces the
     * current one.
     */
    public Vec3 clickPosition(final BlockPos target, final Vec3 hit) {
        return active()
            ? this.initialHit.subtract(Vec3.atLowerCornerOf(this.support))
            : hit.subtract(Vec3.atLowerCornerOf(target));
    }

    public void clear() {
        this.facing = null;
        this.half = null;
        this.support = null;
        this.initialHit = null;
    }
}
