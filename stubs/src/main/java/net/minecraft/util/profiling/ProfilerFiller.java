// Stand-in for the game's net.minecraft.util.profiling.ProfilerFiller: records timing sections; the stand-in records nothing.
package net.minecraft.util.profiling;

public interface ProfilerFiller {

    /**
     * The interface declares no methods in this stub, unlike the game's, which has push, pop and
     * similar calls.
     */
    ProfilerFiller INACTIVE = new ProfilerFiller() {
    };
}
