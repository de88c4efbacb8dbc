// Stand-in for the game's net.minecraft.util.Util: clocks.
package net.minecraft.util;

public final class Util {

    private Util() {
    }

    public static long getMillis() {
        return getNanos() / 1_000_000L;
    }

    public static long getNanos() {
        return System.nanoTime();
    }
}
