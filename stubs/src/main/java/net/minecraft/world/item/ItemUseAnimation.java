// Stand-in for the game's net.minecraft.world.item.ItemUseAnimation: how an item in use is held.
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE, EAT, DRINK, BLOCK, BOW, TRIDENT, CROSSBOW, SPYGLASS, TOOT_HORN, BRUSH
}
