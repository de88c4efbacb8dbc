// Stand-in for the game's net.minecraft.world.food.FoodProperties: the food an item gives.
package net.minecraft.world.food;

public record FoodProperties(int nutrition, float saturation, boolean canAlwaysEat) {
}
