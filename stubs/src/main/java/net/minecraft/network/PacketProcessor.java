// Stand-in for the game's net.minecraft.network.PacketProcessor: packets handed over to the game thread.
package net.minecraft.network;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.Packet;

public final class PacketProcessor {

    private final Thread runningThread;
    private final Queue<Scheduled<?>> scheduled = new ConcurrentLinkedQueue<>();

    public PacketProcessor(final Thread runningThread) {
        this.runningThread = runningThread;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == this.runningThread;
    }

    public <T> void scheduleIfPossible(final T listener, final Packet<T> packet) {
        this.scheduled.add(new Scheduled<>(listener, packet));
    }

    /** The next packet to handle again on the game thread, or null. */
    public Scheduled<?> poll() {
        return this.scheduled.poll();
    }

    public record Scheduled<T>(T listener, Packet<T> packet) {
    }
}
