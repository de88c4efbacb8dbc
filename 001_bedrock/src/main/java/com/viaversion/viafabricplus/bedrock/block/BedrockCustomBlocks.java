package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CustomBlockOffset;
import net.draberia.viabedrock.api.model.CustomBlockProperties;
import net.draberia.viabedrock.api.model.CustomBlockVisual;
import net.draberia.viabedrock.api.model.NativeBlockGeometry;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Reload listener holding the physical properties of the Java states that carry Bedrock custom
 * blocks, read from the server pack's viabedrock:custom_blocks.json.
 */
public final class BedrockCustomBlocks extends SimplePreparableReloadListener<Map<Integer, BedrockCustomBlocks.Visual>> {
    private static final Logger LOGGER = LogManager.getLogger("Bedrock custom blocks");
    private static final Identifier LOCATION = Identifier.fromNamespaceAndPath("viabedrock", "custom_blocks.json");
    private static volatile Map<Integer, Visual> visuals = Map.of();

    /// The custom block a state carries, or null for an ordinary state.
    public static Visual current(final BlockState state) {
        final Map<Integer, Visual> current = visuals;
        return current.isEmpty() ? null : current.get(Block.getId(state));
    }

    /// The camera shape of native block geometry at a position, relative to that position.
    public static VoxelShape cameraShape(final NativeBlockGeometry geometry, final BlockPos pos) {
        return shape(geometry.cameraBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
    }

    public static void clear() {
        visuals = Map.of();
    }

    @Override
    protected Map<Integer, Visual> prepare(final ResourceManager resources, final ProfilerFiller profiler) {
        final List<Resource> stack = resources.getResourceStack(LOCATION);
        // Only the topmost copy from a server pack counts; a broken one disables custom blocks.
        for (int i = stack.size() - 1; i >= 0; i--) {
            final Resource resource = stack.get(i);
            if (resource.source().location().source() != PackSource.SERVER) continue;
            try (final InputStream input = resource.open()) {
                final byte[] bytes = input.readNBytes(CustomBlockProperties.MAX_BYTES + 1);
                if (bytes.length > CustomBlockProperties.MAX_BYTES) throw new IOException("Custom block metadata is too large");
                final Map<Integer, Visual> result = new HashMap<>();
                CustomBlockProperties.decode(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)))
                    .forEach((state, definition) -> result.put(state, new Visual(definition)));
                return Map.copyOf(result);
            } catch (final IOException | RuntimeException e) {
                LOGGER.warn("Could not read custom block metadata", e);
                return Map.of();
            }
        }
        return Map.of();
    }

    @Override
    protected void apply(final Map<Integer, Visual> prepared, final ResourceManager resources, final ProfilerFiller profiler) {
        visuals = prepared;
    }

    static VoxelShape shape(final List<CustomBlockVisual.Box> boxes, final BlockPos pos) {
        VoxelShape shape = Shapes.empty();
        for (final CustomBlockVisual.Box box : boxes) {
            shape = Shapes.or(shape, Shapes.box(box.minX() - pos.getX(), box.minY() - pos.getY(), box.minZ() - pos.getZ(),
                box.maxX() - pos.getX(), box.maxY() - pos.getY(), box.maxZ() - pos.getZ()));
        }
        return shape;
    }

    /// One custom block state: its definition and the shapes derived from it; box lists are placed
    /// at a position, shifted by the block's random offset.
    public record Visual(CustomBlockProperties definition, VoxelShape occlusion, boolean largeCollision) {
        Visual(final CustomBlockProperties definition) {
            // An occluding Bedrock block is an opaque full cube; anything else hides nothing.
            this(definition, definition.occluding() ? Shapes.block() : Shapes.empty(), definition.collisionBoxes().stream()
                .anyMatch(box -> box.minX() < 0 || box.minY() < 0 || box.minZ() < 0 || box.maxX() > 1 || box.maxY() > 1 || box.maxZ() > 1));
        }

        public Vec3 offset(final BlockPos pos) {
            final CustomBlockOffset.Offset offset = this.definition.randomOffset().at(pos.getX(), pos.getY(), pos.getZ());
            return new Vec3(offset.x(), offset.y(), offset.z());
        }

        public VoxelShape camera(final BlockPos pos) {
            return shape(this.definition.cameraBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }

        public VoxelShape selection(final BlockPos pos) {
            return shape(this.definition.selectionBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }

        public VoxelShape collision(final BlockPos pos) {
            return shape(this.definition.collisionBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
        }
    }
}
