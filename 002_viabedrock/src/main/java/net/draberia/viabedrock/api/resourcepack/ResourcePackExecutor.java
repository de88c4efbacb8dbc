/*
 * Runs pack-preparation jobs on a shared pool of named daemon threads and hands back
 * CompletableFutures. stop interrupts the pool for good.
 */
package net.draberia.viabedrock.api.resourcepack;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * A small pool of daemon workers for pack preparation.
 */
public final class ResourcePackExecutor {

    private final ThreadPoolExecutor executor;

    public ResourcePackExecutor(final int coreThreads, final int maxThreads, final String threadName) {
        final AtomicInteger count = new AtomicInteger();
        // With an unbounded queue, ThreadPoolExecutor queues extra tasks instead of adding
        // threads, so the pool never grows past coreThreads.
        this.executor = new ThreadPoolExecutor(coreThreads, maxThreads, 30L, TimeUnit.SECONDS, new LinkedBlockingQueue<>(), task -> {
            // Threads are named threadName " #1", " #2" and so on, counting every thread ever
            // made.
            final Thread thread = new Thread(task, threadName + " #" + count.incrementAndGet());
            // Daemon threads do not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        });
        // Core threads also exit after 30 seconds idle, so an idle pool holds no threads.
        this.executor.allowCoreThreadTimeOut(true);
    }

    public <T> CompletableFuture<T> submit(final Supplier<T> task) {
        // An exception thrown by the task completes the future exceptionally.
        return CompletableFuture.supplyAsync(task, this.executor);
    }

    /**
     * Interrupts running tasks; queued ones never start.
     */
    public void stop() {
        this.executor.shutdownNow();
    }

}
