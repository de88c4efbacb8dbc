// Stand-in for the game's net.minecraft.client.OptionInstance.
package net.minecraft.client;

/** One option value. */
public final class OptionInstance<T> {
    private T value;

    public OptionInstance(final T value) {
        this.value = value;
    }

    public T get() {
        return this.value;
    }

    public void set(final T value) {
        // Stores any value as given, unlike the game, which validates it and runs its change
        // callback.
        this.value = value;
    }
}
