// Stand-in for the game's net.minecraft.network.syncher.EntityDataAccessor: the id of one synchronised entity value.
package net.minecraft.network.syncher;

/**
 * Holds only the id in this stub, while the game's accessor also carries the serializer for the
 * value.
 */
public record EntityDataAccessor<T>(int id) {
}
