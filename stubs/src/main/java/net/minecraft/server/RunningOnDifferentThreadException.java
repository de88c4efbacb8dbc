// Stand-in for the game's net.minecraft.server.RunningOnDifferentThreadException: aborts handling a packet that was rescheduled.
package net.minecraft.server;

public final class RunningOnDifferentThreadException extends RuntimeException {

    public static final RunningOnDifferentThreadException RUNNING_ON_DIFFERENT_THREAD = new RunningOnDifferentThreadException();

    private RunningOnDifferentThreadException() {
        super(null, null, false, false);
    }
}
