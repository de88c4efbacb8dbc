/*
 * Works out connection-dependent shapes for fence and stairs block states from their four
 * horizontal neighbours at the same height. It also finds the section positions that hold such
 * blocks. forEachCandidate scans a palette for blocks passing a predicate. shape reads neighbours
 * through the supplied blockAt function and rewrites the fence side properties or the stairs
 * shape, and returns any other state unchanged. Blocks are recognised only by the suffix of their
 * identifier.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPalette;

import java.util.BitSet;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.IntConsumer;
import java.util.function.IntPredicate;
import java.util.function.Predicate;

import net.draberia.viabedrock.api.model.BlockState;

final class ConnectedBlockShapes {

    private ConnectedBlockShapes() {
    }

    static boolean isConnected(final BlockState state) {
        return isFence(state) || isStairs(state);
    }

    /**
     * Marks the qualifying palette entries first, so each block costs one bit lookup instead of a
     * predicate test, and returns at once when no entry qualifies. Only x in [minX, maxX) and z in
     * [minZ, maxZ) are scanned, over all 16 y levels.
     */
    static void forEachCandidate(final DataPalette palette, final IntPredicate connected, final int minX, final int maxX, final int minZ, final int maxZ, final IntConsumer update) {
        final var entries = new BitSet(palette.size());
        for (int entry = 0; entry < palette.size(); entry++) {
            if (connected.test(palette.idByIndex(entry))) {
                entries.set(entry);
            }
        }
        if (entries.isEmpty()) {
            return;
        }
        for (int y = 0; y < 16; y++) {
            for (int z = minZ; z < maxZ; z++) {
                for (int x = minX; x < maxX; x++) {
                    if (entries.get(palette.paletteIndexAt(palette.index(x, y, z)))) {
                        // Packs the local position as y<<8 | z<<4 | x. For example, x=3, z=5, y=2
                        // gives 512 + 80 + 3 = 595; the packing holds only for coordinates 0..15.
                        update.accept((y << 8) | (z << 4) | x);
                    }
                }
            }
        }
    }

    static BlockState shape(final BlockPosition position, final BlockState state, final Function<BlockPosition, BlockState> blockAt, final Predicate<BlockState> fullBlock) {
        if (isFence(state)) {
            // Each side is set to "true" or "false" from connectsFence for the neighbour in that
            // direction.
            return state.withProperties(Map.of(
                    "north", Boolean.toString(connectsFence(state, stateAt(position, Direction.NORTH, blockAt), Direction.NORTH, fullBlock)),
                    "east", Boolean.toString(connectsFence(state, stateAt(position, Direction.EAST, blockAt), Direction.EAST, fullBlock)),
                    "south", Boolean.toString(connectsFence(state, stateAt(position, Direction.SOUTH, blockAt), Direction.SOUTH, fullBlock)),
                    "west", Boolean.toString(connectsFence(state, stateAt(position, Direction.WEST, blockAt), Direction.WEST, fullBlock))
            ));
        }
        if (!isStairs(state)) {
            return state;
        }
        final String facingName = state.properties().get("facing");
        final Direction facing = Direction.from(facingName);
        // Stairs with a missing or unknown facing keep their state unchanged.
        if (facing == null) {
            return state;
        }
        final String half = state.properties().get("half");
        final var front = stateAt(position, facing, blockAt);
        final var frontFacing = stairFacing(front, half);
        // Outer corner: the front neighbour is a stair of the same half facing across this one,
        // and the neighbour opposite that facing is not a stair of this half facing the same way.
        // For example, facing NORTH with a front stair facing WEST gives outer_left, because
        // NORTH.left() is WEST; a front stair facing EAST gives outer_right.
        if (frontFacing != null && frontFacing.axis() != facing.axis() && isDifferentStairs(stateAt(position, frontFacing.opposite(), blockAt), facing, half)) {
            return state.withProperty("shape", frontFacing == facing.left() ? "outer_left" : "outer_right");
        }
        final var back = stateAt(position, facing.opposite(), blockAt);
        final var backFacing = stairFacing(back, half);
        // Inner corners are checked only when no outer corner was found, using the back neighbour
        // and the block on that neighbour's facing side.
        if (backFacing != null && backFacing.axis() != facing.axis() && isDifferentStairs(stateAt(position, backFacing, blockAt), facing, half)) {
            return state.withProperty("shape", backFacing == facing.left() ? "inner_left" : "inner_right");
        }
        return state.withProperty("shape", "straight");
    }

    static boolean isFence(final BlockState state) {
        return state != null && state.identifier().endsWith("_fence");
    }

    static boolean isStairs(final BlockState state) {
        return state != null && state.identifier().endsWith("_stairs");
    }

    private static boolean connectsFence(final BlockState fence, final BlockState adjacent, final Direction direction, final Predicate<BlockState> fullBlock) {
        if (adjacent == null || "air".equals(adjacent.identifier())) {
            return false;
        }
        if (isFence(adjacent)) {
            // Two fences connect unless exactly one of them is nether_brick_fence.
            return fence.identifier().equals("nether_brick_fence") == adjacent.identifier().equals("nether_brick_fence");
        }
        if (adjacent.identifier().endsWith("_fence_gate")) {
            final var gateFacing = Direction.from(adjacent.properties().get("facing"));
            // A gate connects when its facing lies on the other axis, for example a gate facing
            // east beside the fence's north side.
            return gateFacing != null && gateFacing.axis() != direction.axis();
        }
        if (isStairs(adjacent)) {
            // Stairs connect only when they face back toward the fence.
            return Direction.from(adjacent.properties().get("facing")) == direction.opposite();
        }
        if (adjacent.identifier().endsWith("_slab")) {
            // Slabs connect only when double, and snow only at 8 layers; any other block is left
            // to the fullBlock predicate.
            return "double".equals(adjacent.properties().get("type"));
        }
        if ("snow".equals(adjacent.identifier())) {
            return "8".equals(adjacent.properties().get("layers"));
        }
        return fullBlock.test(adjacent);
    }

    private static Direction stairFacing(final BlockState state, final String half) {
        // Yields a facing only for stairs with the same half; a null half, another half or a
        // non-stair gives null.
        return isStairs(state) && half != null && half.equals(state.properties().get("half")) ? Direction.from(state.properties().get("facing")) : null;
    }

    private static boolean isDifferentStairs(final BlockState state, final Direction facing, final String half) {
        // Also true when the block isn't a stair of this half, because stairFacing is then null.
        return stairFacing(state, half) != facing;
    }

    private static BlockState stateAt(final BlockPosition position, final Direction direction, final Function<BlockPosition, BlockState> blockAt) {
        return blockAt.apply(new BlockPosition(position.x() + direction.dx, position.y(), position.z() + direction.dz));
    }

    /**
     * Constants run clockwise, and opposite and left depend on that order through ordinal
     * arithmetic modulo 4.
     */
    private enum Direction {

        NORTH(0, -1),
        EAST(1, 0),
        SOUTH(0, 1),
        WEST(-1, 0);

        private final int dx;
        private final int dz;

        Direction(final int dx, final int dz) {
            this.dx = dx;
            this.dz = dz;
        }

        /**
         * Case-insensitive. Null or an unknown name gives null instead of an exception.
         */
        static Direction from(final String name) {
            if (name == null) {
                return null;
            }
            try {
                return Direction.valueOf(name.toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException ignored) {
                return null;
            }
        }

        Direction opposite() {
            return Direction.values()[(this.ordinal() + 2) & 3];
        }

        Direction left() {
            // Adds three quarter turns, for example NORTH (0) gives WEST (3) and EAST (1) gives
            // NORTH (0).
            return Direction.values()[(this.ordinal() + 3) & 3];
        }

        int axis() {
            // 0 for north and south, 1 for east and west.
            return this.dx == 0 ? 0 : 1;
        }

    }

}
