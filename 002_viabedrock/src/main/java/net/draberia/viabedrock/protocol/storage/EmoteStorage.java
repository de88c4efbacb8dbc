/*
 * Holds the emote list the client reported and whether an emote is playing. Timing uses a
 * nanosecond clock that defaults to System.nanoTime.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

public final class EmoteStorage implements StorableObject {

    private final LongSupplier clock;
    private List<UUID> available = List.of();
    private boolean active;
    private long started;
    private long duration;

    public EmoteStorage() {
        this(System::nanoTime);
    }

    EmoteStorage(final LongSupplier clock) {
        this.clock = clock;
    }

    public void available(final List<UUID> emotes) {
        // List.copyOf detaches the stored list from the caller's and throws on null elements.
        this.available = List.copyOf(emotes);
    }

    /**
     * The emotes the client last said it has, in its order.
     */
    public List<UUID> available() {
        return this.available;
    }

    public boolean contains(final UUID emote) {
        return this.available.contains(emote);
    }

    public void play(final long ticks) {
        this.active = true;
        this.started = this.clock.getAsLong();
        // Converts ticks at 50 ms each. For example, 40 ticks gives 2,000,000,000 ns, or 2
        // seconds.
        this.duration = ticks * 50_000_000L;
    }

    public void stop() {
        this.active = false;
    }

    public boolean isEmoting() {
        // A zero duration keeps the emote going until stop. Otherwise it ends once the elapsed
        // clock difference reaches the duration.
        return this.active && (this.duration == 0 || this.clock.getAsLong() - this.started < this.duration);
    }

}
