// Stand-in for the game's net.minecraft.world.level.material.Fluid: a kind of fluid and the tags it belongs to.
package net.minecraft.world.level.material;

import java.util.Set;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public class Fluid {

    public static final Fluid EMPTY = new Fluid(Set.of());
    public static final Fluid WATER = new Fluid(Set.of(FluidTags.WATER));
    public static final Fluid LAVA = new Fluid(Set.of(FluidTags.LAVA));

    private final Set<TagKey<Fluid>> tags;

    public Fluid(final Set<TagKey<Fluid>> tags) {
        this.tags = tags;
    }

    public boolean is(final TagKey<Fluid> tag) {
        // Tags are fixed at construction; the game reads loaded registry tags.
        return this.tags.contains(tag);
    }
}
