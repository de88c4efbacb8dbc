/*
 * Tests ConnectedBlockShapes. shape() recomputes a block's connection properties from its
 * neighbours, read through a position lookup and a solid-block predicate. forEachCandidate walks a
 * chunk section palette and reports the indices of matching ids within bounds.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.minecraft.BlockPosition;
import com.viaversion.viaversion.api.minecraft.chunks.DataPaletteImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.draberia.viabedrock.api.model.BlockState;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConnectedBlockShapesTest {

    private static final BlockPosition AT = new BlockPosition(0, 64, 0);
    private static final BlockState STONE = BlockState.fromString("stone");

    @Test
    void fenceJoinsItsNeighboursAndStairsTurnCorners() {
        // North is an oak fence, east is stone (solid through the predicate) and west is a nether
        // brick fence. The expected state joins north and east only, so the nether brick fence
        // does not connect.
        final Map<BlockPosition, BlockState> world = Map.of(
                new BlockPosition(0, 64, -1), BlockState.fromString("oak_fence"),
                new BlockPosition(1, 64, 0), STONE,
                new BlockPosition(-1, 64, 0), BlockState.fromString("nether_brick_fence"));
        assertEquals(BlockState.fromString("oak_fence[north=true,east=true,south=false,west=false]"),
                ConnectedBlockShapes.shape(AT, BlockState.fromString("oak_fence[north=false,east=false,south=false,west=false]"), world::get, STONE::equals));

        final Map<BlockPosition, BlockState> stairs = Map.of(new BlockPosition(0, 64, -1), BlockState.fromString("oak_stairs[facing=east,half=bottom]"));
        // A north-facing stair with an east-facing stair to its north becomes outer_right.
        assertEquals("outer_right", ConnectedBlockShapes.shape(AT, BlockState.fromString("oak_stairs[facing=north,half=bottom,shape=straight]"), stairs::get, STONE::equals).properties().get("shape"));
        // An east-facing stair at z -2 with a north-facing stair to its west becomes inner_left.
        assertEquals("inner_left", ConnectedBlockShapes.shape(new BlockPosition(0, 64, -2), BlockState.fromString("oak_stairs[facing=east,half=bottom,shape=straight]"),
                Map.of(new BlockPosition(-1, 64, -2), BlockState.fromString("oak_stairs[facing=north,half=bottom]"))::get, STONE::equals).properties().get("shape"));
    }

    @Test
    void onlyConnectedBlocksInsideTheBoundsAreVisited() {
        // The section starts with every id at 0. Two blocks of id 7 are placed at x 3 and x 9,
        // both at y 2 and z 5.
        final DataPaletteImpl section = new DataPaletteImpl(0);
        section.setIdAt(section.index(3, 2, 5), 7);
        section.setIdAt(section.index(9, 2, 5), 7);
        final List<Integer> visited = new ArrayList<>();
        // Bounds 0 to 8 and 0 to 16 keep x 3 and skip x 9. The single index is 2*256 + 5*16 + 3 =
        // 595.
        ConnectedBlockShapes.forEachCandidate(section, id -> id == 7, 0, 8, 0, 16, visited::add);
        assertEquals(List.of(595), visited);
    }

}
