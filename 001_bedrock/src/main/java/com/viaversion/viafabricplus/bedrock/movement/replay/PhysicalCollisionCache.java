/*
 * Records the collision shapes one actor's step queried, keyed by query box, so a replay of that
 * step can answer the same queries without going back to the world. A cache is built with the
 * step's start position and an optional snapshot of an earlier cache. gather serves each query
 * from the first stored region that encloses it, or else fetches and stores a new region. snapshot
 * freezes the regions so a later cache with the same start can be seeded from them.
 */
package com.viaversion.viafabricplus.bedrock.movement.replay;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.draberia.viabedrock.api.model.CollisionContact;
import net.draberia.viabedrock.protocol.model.Position3f;

/**
 * The colliders one actor met during one recorded step, by query region. Replaying the step from
 * the same start answers its queries from the recording, so it collides with the world as it
 * was; a region not recorded is fetched live and kept.
 */
public final class PhysicalCollisionCache {
    private final Position3f origin;
    private final List<Region> regions = new ArrayList<>();

    /**
     * A recording seeds the cache only when the step starts where the recorded one did; a step
     * moved by a correction collides with the live world.
     */
    public PhysicalCollisionCache(final Position3f origin, final Snapshot seed) {
        this.origin = origin;
        // A null seed, or one taken from another start, leaves the cache empty, so every query is
        // fetched live.
        if (seed != null && seed.origin.equals(origin)) {
            this.regions.addAll(seed.regions);
        }
    }

    public Snapshot snapshot() {
        // The region list is copied, so regions gathered after the snapshot never reach a cache
        // seeded from it; the Region records themselves are shared.
        return new Snapshot(this.origin, List.copyOf(this.regions));
    }

    /**
     * The colliders of the first kept region that contains the query, or of a new region fetched
     * for it.
     */
    public List<VoxelShape> gather(final CollisionContact.Box query, final Function<CollisionContact.Box, List<Shape>> fetch) {
        for (final Region region : this.regions) {
            // Containment, not equality: a later query inside a stored region reuses that region's
            // shapes, even though they may reach beyond the query.
            if (contains(region.bounds, query)) {
                return region.shapes;
            }
        }
        // Fetched shapes become voxel shapes at once, so an actor's box is the one it had at fetch
        // time even if it moves later.
        final Region region = new Region(query, fetch.apply(query).stream().map(shape -> Shapes.create(shape.box)).toList());
        this.regions.add(region);
        return region.shapes;
    }

    private static boolean contains(final CollisionContact.Box outer, final CollisionContact.Box inner) {
        return outer.minX() <= inner.minX() && outer.minY() <= inner.minY() && outer.minZ() <= inner.minZ()
            && outer.maxX() >= inner.maxX() && outer.maxY() >= inner.maxY() && outer.maxZ() >= inner.maxZ();
    }

    /**
     * A collider box, taken when fetched: an actor collides where it stood then.
     */
    public record Shape(AABB box) {
        public static Shape actor(final Entity actor) {
            return new Shape(actor.getBoundingBox());
        }

        public static Shape fixed(final AABB box) {
            return new Shape(box);
        }
    }

    public static final class Snapshot {
        private final Position3f origin;
        private final List<Region> regions;

        private Snapshot(final Position3f origin, final List<Region> regions) {
            this.origin = origin;
            this.regions = regions;
        }
    }

    private record Region(CollisionContact.Box bounds, List<VoxelShape> shapes) {
    }
}
