/*
 * On resource reload, reads per-state custom block definitions from the topmost server-pack copy
 * of a JSON file. Each state is paired with optional material lighting taken from its model in the
 * same pack, and the result is published as an immutable map keyed by block state id. current
 * looks up that map, and the rest builds on it: block-relative camera, selection and collision
 * shapes placed at a position, and a quad lighting routine that fills per-vertex brightness and
 * packed light, either by corner sampling or by one sample per face. clear drops every definition
 * without waiting for a reload.
 */
package com.viaversion.viafabricplus.bedrock.block;

import com.viaversion.viaversion.libs.gson.JsonObject;
import com.viaversion.viaversion.libs.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.PackSource;
import net.minecraft.server.packs.resources.IoSupplier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CustomBlockCulling;
import net.draberia.viabedrock.api.model.CustomBlockFaceLighting;
import net.draberia.viabedrock.api.model.CustomBlockLighting;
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
    /**
     * Replaced whole by apply and clear, and volatile so that threads reading through current see
     * each new map.
     */
    private static volatile Map<Integer, Visual> visuals = Map.of();

    /// The custom block a state carries, or null for an ordinary state.
    public static Visual current(final BlockState state) {
        final Map<Integer, Visual> current = visuals;
        // Skips the state-id lookup while no custom blocks are loaded.
        return current.isEmpty() ? null : current.get(Block.getId(state));
    }

    /// The camera shape of native block geometry at a position, relative to that position.
    public static VoxelShape cameraShape(final NativeBlockGeometry geometry, final BlockPos pos) {
        // The geometry supplies its boxes at the position, and shape makes them relative to pos.
        return shape(geometry.cameraBoxesAt(pos.getX(), pos.getY(), pos.getZ()), pos);
    }

    /// Lights one quad of a custom block the Bedrock way, when its model carries the material's
    /// lighting: per vertex (ambient occlusion around each corner) or per face, with face dimming
    /// from the level's shade. Fills the four vertices' brightness and packed light; false, and
    /// nothing filled, for any other block.
    public static boolean light(final BlockAndTintGetter level, final BlockState state, final BlockPos pos, final BakedQuad quad,
                                final float[] brightness, final int[] lightmap) {
        final Visual custom = current(state);
        // This check returns before writing to brightness or lightmap, so the caller's own values
        // stay untouched for ordinary blocks.
        if (custom == null || custom.lighting() == null) return false;
        final CustomBlockLighting material = custom.lighting();
        final Direction direction = quad.direction();
        // The directional dimming factor comes from the quad's normal steps and the level's shade
        // for each of the six faces.
        final float directional = CustomBlockLighting.directional(direction.getStepX(), direction.getStepY(), direction.getStepZ(),
            level.getShade(Direction.WEST, true), level.getShade(Direction.EAST, true), level.getShade(Direction.DOWN, true),
            level.getShade(Direction.UP, true), level.getShade(Direction.NORTH, true), level.getShade(Direction.SOUTH, true));
        final float[][] positions = new float[4][];
        // Quad positions are in block-local model space.
        for (int i = 0; i < 4; i++) positions[i] = new float[]{quad.position(i).x(), quad.position(i).y(), quad.position(i).z()};
        if (CustomBlockFaceLighting.perVertex(material, positions)) {
            final float[][] absolute = new float[4][];
            // Corners are shifted to world coordinates because the sampler is called with absolute
            // block positions. For example, corner (0.5, 1, 0) of the block at (10, 64, -3)
            // becomes (10.5, 65, -3).
            for (int i = 0; i < 4; i++) absolute[i] = new float[]{positions[i][0] + pos.getX(), positions[i][1] + pos.getY(), positions[i][2] + pos.getZ()};
            final CustomBlockFaceLighting.Vertex[] vertices = CustomBlockFaceLighting.sampleVertices(absolute,
                new float[]{direction.getStepX(), direction.getStepY(), direction.getStepZ()}, (x, y, z) -> sample(level, new BlockPos(x, y, z)));
            for (int i = 0; i < 4; i++) {
                brightness[i] = material.shade(vertices[i].ambient(), directional);
                // The block's own light emission is merged into each vertex's sampled light.
                lightmap[i] = CustomBlockFaceLighting.withBlockEmission(vertices[i].light(), custom.definition().lightEmission());
            }
            return true;
        }
        // This per-face path is taken when the material does not ask for per-vertex lighting. The
        // face is matched to a Java direction by constant name.
        final CustomBlockCulling.Direction face = CustomBlockCulling.Direction.valueOf(direction.name());
        final int axis = face.axis();
        // The outer plane is found from the first corner's coordinate along the face axis, which
        // every corner of an axis-aligned quad shares. Neighbours are sampled at offsets from pos.
        final CustomBlockFaceLighting.Face lighting = CustomBlockFaceLighting.sample(face, CustomBlockFaceLighting.outerPlane(face, positions[0][axis]),
            custom.definition().occluding(), CustomBlockFaceLighting.withBlockEmission(light(level, pos), custom.definition().lightEmission()),
            material, directional, (x, y, z) -> sample(level, new BlockPos(pos.getX() + x, pos.getY() + y, pos.getZ() + z)));
        for (int i = 0; i < 4; i++) {
            // Inner runs along z on x faces, else x; outer along z on y faces, else y.
            final float inner = positions[i][axis == 0 ? 2 : 0];
            final float outer = positions[i][axis == 1 ? 2 : 1];
            brightness[i] = lighting.shade(inner, outer);
            // Each vertex takes the corner sample for the half of the face it lies in. For
            // example, on an up face a vertex at x 0.75, z 0.25 has inner 0.75 and outer 0.25, so
            // it uses corner(true, false).
            lightmap[i] = lighting.corner(inner >= 0.5F, outer >= 0.5F).light();
        }
        return true;
    }

    private static CustomBlockFaceLighting.Sample sample(final BlockAndTintGetter level, final BlockPos pos) {
        final BlockState state = level.getBlockState(pos);
        // A neighbour's sample holds its packed light, its shade brightness and whether it renders
        // as a solid block.
        return new CustomBlockFaceLighting.Sample(light(level, pos), state.getShadeBrightness(level, pos), state.isSolidRender());
    }

    /// Block light in bits 4-7 and sky light in bits 20-23, as the game packs light.
    private static int light(final BlockAndTintGetter level, final BlockPos pos) {
        // For example, block light 7 and sky light 15 give 0x70 | 0xF00000, which is 0xF00070.
        return level.getBrightness(LightLayer.BLOCK, pos) << 4 | level.getBrightness(LightLayer.SKY, pos) << 20;
    }

    /**
     * Drops every custom block definition until the next reload applies a new map.
     */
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
                // At most the cap plus one byte is read, so any file longer than the cap is
                // detected and rejected.
                final byte[] bytes = input.readNBytes(CustomBlockProperties.MAX_BYTES + 1);
                if (bytes.length > CustomBlockProperties.MAX_BYTES) throw new IOException("Custom block metadata is too large");
                final Map<Integer, Visual> result = new HashMap<>();
                CustomBlockProperties.decode(JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)))
                    .forEach((state, definition) -> result.put(state, new Visual(definition, lighting(resource, state))));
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

    /// The material lighting the state's model carries (viabedrock_lighting), from the same pack;
    /// null when it has none.
    private static CustomBlockLighting lighting(final Resource resource, final int state) {
        // Only the pack that supplied the metadata is searched, at models/block/custom/slot_<state
        // id>.json. A missing model means the state has no material lighting.
        final IoSupplier<InputStream> model = resource.source().getResource(PackType.CLIENT_RESOURCES,
            Identifier.fromNamespaceAndPath("viabedrock", "models/block/custom/slot_" + state + ".json"));
        if (model == null) return null;
        try (final InputStream input = model.get()) {
            final JsonObject json = JsonParser.parseString(new String(input.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            // A model without the lighting key yields null, so light returns false and the caller
            // lights the quad itself.
            return json.has(CustomBlockLighting.KEY) ? CustomBlockLighting.fromJson(json.getAsJsonObject(CustomBlockLighting.KEY)) : null;
        } catch (final IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unions the boxes after subtracting pos from each coordinate, which makes world-space boxes
     * block-relative. An empty list gives an empty shape.
     */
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
    public record Visual(CustomBlockProperties definition, VoxelShape occlusion, boolean largeCollision, CustomBlockLighting lighting) {
        /**
         * largeCollision is true when any untranslated collision box leaves the unit cube; for
         * example, a box with maxY 1.5 sets it.
         */
        Visual(final CustomBlockProperties definition, final CustomBlockLighting lighting) {
            // An occluding Bedrock block is an opaque full cube; anything else hides nothing.
            this(definition, definition.occluding() ? Shapes.block() : Shapes.empty(), definition.collisionBoxes().stream()
                .anyMatch(box -> box.minX() < 0 || box.minY() < 0 || box.minZ() < 0 || box.maxX() > 1 || box.maxY() > 1 || box.maxZ() > 1), lighting);
        }

        /**
         * The definition computes the random offset from the block position.
         */
        public Vec3 offset(final BlockPos pos) {
            final CustomBlockOffset.Offset offset = this.definition.randomOffset().at(pos.getX(), pos.getY(), pos.getZ());
            return new Vec3(offset.x(), offset.y(), offset.z());
        }

        /**
         * Each of these shape methods asks the definition for its boxes at pos and makes them
         * relative to pos through shape.
         */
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
