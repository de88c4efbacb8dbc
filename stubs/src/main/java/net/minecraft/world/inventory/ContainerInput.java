// Stand-in for the game's net.minecraft.world.inventory.ContainerInput: the kind of a container click, in wire order.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP,
    QUICK_MOVE,
    SWAP,
    CLONE,
    THROW,
    QUICK_CRAFT,
    PICKUP_ALL
}
