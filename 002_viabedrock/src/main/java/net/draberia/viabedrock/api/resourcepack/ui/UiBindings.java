package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

public interface UiBindings {
    Map<String, JsonElement> globals();
    String defaultCollection();
    boolean ownsCollection(String name);
    Collection collection(String name, Scope scope);

    /// Supplies the rendering window for a collection; null by default.
    default Window window(String name, String factory, Scope scope) {
        return null;
    }
    Map<String, JsonElement> variables(Scope scope);
    Map<String, JsonElement> bindings(Scope scope);
    default Map<String, JsonElement> controlBindings(final String definition) { return Map.of(); }

    default UiRetainedBindings retainedBindings() { return null; }

    ///  The factory key under which this produces collections.
    String factoryKey();

    /// Supplies the content identity records for a collection; null by default.
    default List<UiFactoryInstances.Instance> factoryInstances(final String collection, final Scope scope) {
        return null;
    }

    /// Whether a factory definition may surface as a local control element.
    default boolean createsFactoryControl(final String definition) { return true; }
    void decorate(JsonObject definition, JsonObject element, Map<String, JsonElement> local, Scope scope);

    /// Identifies one element within a repeating collection, so factory nesting produces an addressable scope tree.
    /// @param collection The collection name
    /// @param index Which element of that collection this expansion corresponds to
    /// @param parent The enclosing scope, or null
    record Scope(String collection, int index, Scope parent) {
    }

    /// Defines the loaded children of a collection: a window and an optional retained band.
    /// @param start The first loaded index
    /// @param count Number of contiguous children to render starting at `start`; positive
    /// @param retainedStart The first retained index; zero when nothing is retained
    /// @param retainedCount Number of retained children; zero for none
    record Window(int start, int count, int retainedStart, int retainedCount) {
        /// Window without a retained band.
        public Window(final int start, final int count) {
            this(start, count, 0, 0);
        }

        /// Validates every bound against the collection limit.
        public Window {
            // start and retainedStart must lie in 0..8192, count in 1..8192 and retainedCount in
            // 0..8192. A retainedStart other than 0 is only allowed with a retained band. The
            // two-argument constructor passes through these checks too.
            if (start < 0 || start > 8192 || count < 1 || count > 8192
                    || retainedStart < 0 || retainedStart > 8192
                    || retainedCount < 0 || retainedCount > 8192
                    || retainedCount == 0 && retainedStart != 0) throw new IllegalArgumentException("Invalid UI collection window");
        }

        /// Returns the sorted union of the window and its retained band, each clamped to `size`.
        public List<Integer> indices(final int size) {
            if (size < 0 || size > 8192) throw new IllegalArgumentException("Invalid UI collection size");
            // For example, Window(5, 3, 0, 2) over size 6 yields [0, 1, 5]: the window clamps to
            // [5] and the band adds [0, 1]. Overlapping indices appear once.
            return IntStream.concat(range(this.start, this.count, size), range(this.retainedStart, this.retainedCount, size)).distinct().sorted().boxed().toList();
        }

        private static IntStream range(final int start, final int count, final int size) {
            // An empty collection or an empty band contributes no indices.
            if (size == 0 || count == 0) return IntStream.empty();
            // For example, Window(10, 3) over size 4 yields only [3].
            final int first = Math.min(start, size - 1);
            // A start past the end is clamped to the last entry.
            return IntStream.range(first, Math.min(size, first + count));
        }
    }

    record Collection(List<Map<String, JsonElement>> entries, Map<String, JsonElement> details) {
        public Collection {
            // Entries and details are copied immutably. Map.copyOf throws on null keys or values,
            // so a collection cannot hold nulls.
            entries = entries.stream().map(Map::copyOf).toList();
            details = Map.copyOf(details);
        }
    }
}
