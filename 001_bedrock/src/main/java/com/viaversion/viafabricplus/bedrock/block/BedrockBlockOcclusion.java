/*
 * On each resource reload, reads per-state face culling rectangles from the topmost server-pack
 * copy of a JSON file and turns them into six face shapes per block state id. prepare builds an
 * immutable map off the main thread, and apply publishes it to a volatile static field. select
 * reads that field on each culling query and falls back to the caller's computed shape for any
 * state the map lacks.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CustomBlockCulling;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reload listener holding the face culling shapes of custom block states, from the server pack's
 * viabedrock:block_culling.json. A face's rectangles are in block units: U and V are x and z on
 * the down and up faces, x and y on north and south, z and y on west and east.
 */
public final class BedrockBlockOcclusion extends SimplePreparableReloadListener<Map<Integer, VoxelShape[]>> {
    private static final Logger LOGGER = LogManager.getLogger("Bedrock block occlusion");
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viabedrock", "block_culling.json");
    /**
     * The file is capped at 8 MiB. Reading one byte past the cap shows that a file is too large
     * without loading all of it.
     */
    private static final int MAX_BYTES = 8 * 1024 * 1024;
    /**
     * Keyed by block state id, each value holds six shapes indexed by Direction.ordinal(). The
     * whole map is replaced by apply, and it is volatile so that readers on other threads see the
     * new map without locking.
     */
    private static volatile Map<Integer, VoxelShape[]> faces = Map.of();

    /// The shape with which the state's facing side hides its neighbour: the native one for a
    /// custom block, otherwise the computed one.
    public static VoxelShape select(final BlockState state, final Direction facing, final VoxelShape computed) {
        final Map<Integer, VoxelShape[]> current = faces;
        // The emptiness check skips the state-id lookup entirely when no server pack supplied
        // culling data.
        final VoxelShape[] shapes = current.isEmpty() ? null : current.get(Block.getId(state));
        return shapes == null ? computed : shapes[facing.ordinal()];
    }

    @Override
    protected Map<Integer, VoxelShape[]> prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        final List<Resource> stack = resources.getResourceStack(LOCATION);
        // The stack is walked from its last entry, so the first server-pack copy found is the one
        // used. Only that copy is read: if it is broken, the result is an empty map, and lower
        // copies are never tried.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Resource resource = stack.get(i);
            if (resource.source().location().source() != PackSource.SERVER) continue;
            try (final InputStream input = resource.open()) {
                // At most MAX_BYTES + 1 bytes are read, so a length above the cap means the file
                // is too large.
                final byte[] bytes = input.readNBytes(MAX_BYTES + 1);
                if (bytes.length > MAX_BYTES) throw new IOException("Block culling metadata is too large");
                final Map<Integer, VoxelShape[]> result = new HashMap<>();
                CustomBlockCulling.decode(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)))
                    .forEach((state, definition) -> result.put(state, shapes(definition)));
                return Map.copyOf(result);
            } catch (final IOException | RuntimeException e) {
                LOGGER.warn("Could not read block culling metadata", e);
                return Map.of();
            }
        }
        return Map.of();
    }

    @Override
    protected void apply(final Map<Integer, VoxelShape[]> prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        // This runs after prepare finishes. A single reference swap publishes the whole map at
        // once.
        faces = prepared;
    }

    /// Per Java direction, the union of the face's rectangles stretched through the block, so the
    /// shape's face is exactly the covered area.
    static VoxelShape[] shapes(final CustomBlockCulling.Definition definition) {
        final VoxelShape[] shapes = new VoxelShape[Direction.values().length];
        for (final Direction direction : Direction.values()) {
            VoxelShape shape = Shapes.empty();
            // Bedrock directions are matched to Java ones by constant name. A name without a match
            // throws IllegalArgumentException, which prepare catches.
            for (final CustomBlockCulling.Rectangle face : definition.slice(CustomBlockCulling.Direction.valueOf(direction.name()))) {
                final double minU = Math.clamp(face.minU(), 0.0D, 1.0D), maxU = Math.clamp(face.maxU(), 0.0D, 1.0D);
                final double minV = Math.clamp(face.minV(), 0.0D, 1.0D), maxV = Math.clamp(face.maxV(), 0.0D, 1.0D);
                // Rectangles are clamped to the block, and empty or inverted ones are dropped. For
                // example, U from 0.8 to 1.3 becomes 0.8 to 1.0, while U from 1.2 to 1.5 clamps to
                // 1.0 to 1.0 and is skipped.
                if (minU >= maxU || minV >= maxV) continue;
                // Each rectangle is extruded through the full block depth, so the shape's face
                // equals the union of the rectangles. For example, on UP, U 0 to 0.5 and V 0 to 1
                // give the box (0,0,0) to (0.5,1,1).
                shape = Shapes.or(shape, switch (direction) {
                    case DOWN, UP -> Shapes.box(minU, 0.0D, minV, maxU, 1.0D, maxV);
                    case NORTH, SOUTH -> Shapes.box(minU, minV, 0.0D, maxU, maxV, 1.0D);
                    // On west and east faces, U maps to z and V to y, so minU and maxU fill the z
                    // slots of the box.
                    case WEST, EAST -> Shapes.box(0.0D, minV, minU, 1.0D, maxV, maxU);
                });
            }
            shapes[direction.ordinal()] = shape;
        }
        return shapes;
    }
}
