// Stand-in for the game's net.minecraft.util.RandomSource: a random number source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {

    float nextFloat();

    static RandomSource create() {
        // Backed here by a java.util.Random that supplies only nextFloat; the game's RandomSource
        // offers many more methods.
        return new Random()::nextFloat;
    }
}
