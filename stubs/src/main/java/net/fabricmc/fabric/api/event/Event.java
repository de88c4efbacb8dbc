// Stand-in for the mod loader API's net.fabricmc.fabric.api.event.Event: callbacks registered in order, called through one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public final class Event<T> {

    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final T invoker;

    /** @param combine builds the invoker that calls every listener of the (live) list */
    public Event(final Function<List<T>, T> combine) {
        this.invoker = combine.apply(this.listeners);
    }

    public void register(final T listener) {
        this.listeners.add(listener);
    }

    /** Calls every registered listener; the host fires the event through it. */
    public T invoker() {
        return this.invoker;
    }
}
