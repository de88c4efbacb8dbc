// Stand-in for the game's net.minecraft.world.level.block.state.properties.Property: a named value of a state.
package net.minecraft.world.level.block.state.properties;

public record Property<T extends Comparable<T>>(String name, Class<T> type) {

    @Override
    public boolean equals(final Object other) {
        // Identity only; the game also matches equal name and type.
        return this == other;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
}
