// Stand-in for the game's net.minecraft.world.food.FoodData: the player's food level (0-20).
package net.minecraft.world.food;

public class FoodData {

    private int foodLevel = 20;

    public void setFoodLevel(final int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public boolean needsFood() {
        return this.foodLevel < 20;
    }

    /** Enough to sprint: more than 6. */
    public boolean hasEnoughFood() {
        return this.foodLevel > 6;
    }
}
