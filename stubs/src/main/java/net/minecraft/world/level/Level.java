// Stand-in for the game's net.minecraft.world.level.Level: the blocks, entities, border and time of one dimension.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class Level implements BlockGetter {

    private static final ResourceKey<Registry<Level>> DIMENSION = new ResourceKey<>(Identifier.parse("root"), Identifier.parse("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION, Identifier.parse("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION, Identifier.parse("the_nether"));

    private ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final ChunkSource chunkSource = new ChunkSource();
    private final RandomSource random = RandomSource.create();
    private final List<Particle> particles = new ArrayList<>();
    private Holder<Biome> biome = new Holder.Reference<>(new ResourceKey<>(Identifier.parse("worldgen/biome"), Identifier.parse("plains")), new Biome());
    private long gameTime;

    protected Level(final ResourceKey<Level> dimension, final RegistryAccess registryAccess) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    /**
     * The game makes a new level for each dimension it joins; the stand-in keeps its one level
     * and takes the dimension.
     */
    public void setDimension(final ResourceKey<Level> dimension) {
        this.dimension = dimension;
    }

    public RegistryAccess registryAccess() {
        return this.registryAccess;
    }

    public int getMinY() {
        // The height range is fixed here for every dimension, the nether included, while the game
        // takes it from the dimension type: −64 to 319 in the overworld, but 0 to 255 in the
        // nether.
        return -64;
    }

    public int getMaxY() {
        return 319;
    }

    public long getGameTime() {
        return this.gameTime;
    }

    public void setGameTime(final long gameTime) {
        this.gameTime = gameTime;
    }

    /** The stand-in's time of day runs with the game time. */
    public long getDayTime() {
        return this.gameTime;
    }

    public RandomSource getRandom() {
        return this.random;
    }

    /** The stand-in has one biome everywhere. */
    public Holder<Biome> getBiome(final BlockPos pos) {
        return this.biome;
    }

    public void setBiome(final Holder<Biome> biome) {
        this.biome = biome;
    }

    /** Spawns a particle; the stand-in keeps the request. */
    public void addParticle(final ParticleOptions particle, final double x, final double y, final double z, final double xd, final double yd, final double zd) {
        this.particles.add(new Particle(particle, new Vec3(x, y, z), new Vec3(xd, yd, zd)));
    }

    public List<Particle> particles() {
        return this.particles;
    }

    @Override
    public BlockState getBlockState(final BlockPos pos) {
        // A position never set reads as air in this stub even outside the build height, where the
        // game gives void air.
        return this.blocks.getOrDefault(pos, Blocks.AIR.defaultBlockState());
    }

    public boolean setBlock(final BlockPos pos, final BlockState state) {
        this.blocks.put(pos.immutable(), state);
        // Always true in this stub, even outside the build height, where the game's setBlock
        // changes nothing and returns false.
        return true;
    }

    public WorldBorder getWorldBorder() {
        return this.worldBorder;
    }

    public ChunkSource getChunkSource() {
        return this.chunkSource;
    }

    public boolean hasChunkAt(final BlockPos pos) {
        return this.chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public void addEntity(final Entity entity) {
        this.entities.add(entity);
    }

    /** Takes the entity of that id out of the level, removed. */
    public void removeEntity(final int id) {
        final Entity entity = this.getEntity(id);
        if (entity == null) return;
        entity.discard();
        this.entities.remove(entity);
    }

    public Entity getEntity(final int id) {
        for (final Entity entity : this.entities) {
            if (entity.getId() == id) {
                return entity;
            }
        }
        return null;
    }

    public Entity getEntity(final UUID id) {
        for (final Entity entity : this.entities) {
            if (entity.getUUID().equals(id)) {
                return entity;
            }
        }
        return null;
    }

    /** Entities other than the excluded one whose box intersects the area and that pass the filter. */
    public List<Entity> getEntities(final Entity except, final AABB area, final Predicate<? super Entity> filter) {
        final List<Entity> found = new ArrayList<>();
        for (final Entity entity : this.entities) {
            if (entity != except && !entity.isRemoved() && entity.getBoundingBox().intersects(area) && filter.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB area, final Predicate<? super T> filter) {
        final List<T> found = new ArrayList<>();
        for (final Entity entity : this.getEntities(null, area, type::isInstance)) {
            if (filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(final Class<T> type, final AABB area) {
        return this.getEntitiesOfClass(type, area, entity -> true);
    }

    /** The collision shapes of blocks within the area, moved to their positions. */
    public Iterable<VoxelShape> getCollisions(final Entity entity, final AABB area) {
        // Only block shapes are gathered, from the cells that the box's corners floor into; the
        // game also adds the world border and solid entities such as boats, and scans one block
        // further around the box so that taller shapes such as fences below it are caught.
        final CollisionContext context = CollisionContext.of(entity);
        final List<VoxelShape> shapes = new ArrayList<>();
        for (final BlockPos pos : BlockPos.betweenClosed((int) Math.floor(area.minX), (int) Math.floor(area.minY), (int) Math.floor(area.minZ),
            (int) Math.floor(area.maxX), (int) Math.floor(area.maxY), (int) Math.floor(area.maxZ))) {
            final VoxelShape shape = this.getBlockState(pos).getCollisionShape(this, pos, context).move(pos.getX(), pos.getY(), pos.getZ());
            if (shape.toAabbs().stream().anyMatch(area::intersects)) {
                shapes.add(shape);
            }
        }
        return shapes;
    }

    /** A spawned particle: its type, position and speed. */
    public record Particle(ParticleOptions type, Vec3 position, Vec3 speed) {
    }
}
