// Stand-in for the game's net.minecraft.world.entity.InterpolationTracker: how many steps an interpolation has left.
package net.minecraft.world.entity;

public final class InterpolationTracker {

    int steps;

    public int steps() {
        return this.steps;
    }
}
