// Stand-in for the game's net.minecraft.world.InteractionResult: the outcome of using an item or block.
package net.minecraft.world;

public sealed interface InteractionResult {

    Success SUCCESS = new Success();
    Fail FAIL = new Fail();
    Pass PASS = new Pass();

    default boolean consumesAction() {
        return false;
    }

    record Success() implements InteractionResult {

        @Override
        public boolean consumesAction() {
            return true;
        }
    }

    record Fail() implements InteractionResult {
    }

    record Pass() implements InteractionResult {
    }
}
