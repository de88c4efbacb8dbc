// Stand-in for the game's net.minecraft.network.protocol.PacketUtils.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketProcessor;
import net.minecraft.server.RunningOnDifferentThreadException;

public final class PacketUtils {

    private PacketUtils() {
    }

    /** Off the game thread, hands the packet to the processor and aborts the current handling. */
    public static <T> void ensureRunningOnSameThread(final Packet<T> packet, final T listener, final PacketProcessor processor) {
        if (!processor.isSameThread()) {
            processor.scheduleIfPossible(listener, packet);
            throw RunningOnDifferentThreadException.RUNNING_ON_DIFFERENT_THREAD;
        }
    }
}
