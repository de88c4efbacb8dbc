/*
 * Implements a copy-on-write map frame for JSON binding values. A frame reads through to an
 * immutable view of its parent, keeps its own writes in local and its deletions in removed, and
 * never alters the parent. snapshot() freezes the current local and removed sets into a Layer that
 * child frames inherit without copying. The next write copies both sets first, so a frozen Layer
 * never changes. Chains stay short because a parent Layer 16 or more levels deep is flattened into
 * a plain map.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiFunction;

/// Inheritable binding frame whose child sees parent values without copying the stack.
final class UiBindingValues extends AbstractMap<String, JsonElement> {

    /**
     * Layer depth at which a new child flattens its parent instead of stacking on it.
     */
    private static final int MAX_PARENT_DEPTH = 16;
    /**
     * Either a Layer snapshot or an unmodifiable copy; this frame never writes to it.
     */
    private final Map<String, JsonElement> parent;
    /**
     * Writes that shadow parent values; a put also clears any tombstone for the key.
     */
    private Map<String, JsonElement> local = new HashMap<>();
    /**
     * Tombstones that hide parent keys, checked before local and parent.
     */
    private Set<String> removed = new HashSet<>();
    /**
     * Cached frozen view; non-null means local and removed are shared with it and must be copied
     * before the next write.
     */
    private Layer snapshot;

    UiBindingValues(final Map<String, JsonElement> parent) {
        // A plain parent map is copied, so later changes to the caller's map do not reach this
        // frame.
        final Map<String, JsonElement> inherited = parent instanceof UiBindingValues values ? values.snapshot() : Collections.unmodifiableMap(new HashMap<>(parent));
        // E.g. a parent snapshot at depth 16 is materialized, so this frame's own snapshot starts
        // again at depth 1.
        this.parent = inherited instanceof Layer layer && layer.depth >= MAX_PARENT_DEPTH ? layer.materialized() : inherited;
    }

    Map<String, JsonElement> snapshot() {
        // The Layer holds the live local and removed references, which is why every mutator calls
        // writable() first.
        if (this.snapshot == null) this.snapshot = new Layer(this.parent, this.local, this.removed);
        return this.snapshot;
    }

    /**
     * Copy-on-write step: it detaches the current sets from the snapshot so the frozen Layer keeps
     * its contents.
     */
    private void writable() {
        if (this.snapshot != null) {
            this.local = new HashMap<>(this.local);
            this.removed = new HashSet<>(this.removed);
            this.snapshot = null;
        }
    }

    @Override
    public JsonElement get(final Object key) {
        // Tombstones win, then local writes, then the parent.
        return this.removed.contains(key) ? null : this.local.containsKey(key) ? this.local.get(key) : this.parent.get(key);
    }

    @Override
    public boolean containsKey(final Object key) {
        return !this.removed.contains(key) && (this.local.containsKey(key) || this.parent.containsKey(key));
    }

    @Override
    public int size() {
        // Materializes the merged map through the snapshot, so size costs a full copy the first
        // time after each write.
        return this.snapshot().size();
    }

    @Override
    public JsonElement put(final String key, final JsonElement value) {
        // Read before writable(), while the snapshot still reflects the old state.
        final JsonElement previous = this.get(key);
        this.writable();
        this.removed.remove(key);
        this.local.put(key, value);
        return previous;
    }

    @Override
    public JsonElement remove(final Object key) {
        if (!this.containsKey(key)) return null;
        final JsonElement previous = this.get(key);
        this.writable();
        this.local.remove(key);
        // The tombstone keeps the parent's value for this key hidden after the local entry is
        // dropped.
        if (key == null || key instanceof String) this.removed.add((String) key);
        return previous;
    }

    @Override
    public void putAll(final Map<? extends String, ? extends JsonElement> values) {
        values.forEach(this::put);
    }

    @Override
    public void clear() {
        this.writable();
        this.local.clear();
        // Tombstoning every parent key makes the frame read as empty without touching the parent.
        this.removed.addAll(this.parent.keySet());
    }

    @Override
    public void replaceAll(final BiFunction<? super String, ? super JsonElement, ? extends JsonElement> transform) {
        Objects.requireNonNull(transform);
        // Iterates a copy of the keys, so the puts inside the loop cannot disturb the iteration.
        for (final String key : new ArrayList<>(this.snapshot().keySet())) this.put(key, transform.apply(key, this.get(key)));
    }

    @Override
    public Set<Entry<String, JsonElement>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public int size() {
                return UiBindingValues.this.size();
            }

            @Override
            public Iterator<Entry<String, JsonElement>> iterator() {
                // Keys are fixed when the iterator is created; each entry's value is read at
                // next().
                final Iterator<String> keys = new ArrayList<>(UiBindingValues.this.snapshot().keySet()).iterator();
                return new Iterator<>() {
                    private String current;
                    private boolean canRemove;

                    @Override
                    public boolean hasNext() {
                        return keys.hasNext();
                    }

                    @Override
                    public Entry<String, JsonElement> next() {
                        final String key = keys.next();
                        this.current = key;
                        this.canRemove = true;
                        return new SimpleEntry<>(key, UiBindingValues.this.get(key)) {
                            @Override
                            public JsonElement setValue(final JsonElement value) {
                                // Writes through to the frame, so the change is visible to later
                                // gets.
                                final JsonElement previous = UiBindingValues.this.put(key, value);
                                super.setValue(value);
                                return previous;
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        // Follows the Iterator contract: one remove per next().
                        if (!this.canRemove) throw new IllegalStateException();
                        UiBindingValues.this.remove(this.current);
                        this.canRemove = false;
                    }
                };
            }
        };
    }

    /**
     * Frozen view over a parent, local writes and tombstones; depth counts the stacked Layers.
     */
    private static final class Layer extends AbstractMap<String, JsonElement> {
        private final Map<String, JsonElement> parent;
        private final Map<String, JsonElement> local;
        private final Set<String> removed;
        private final int depth;
        private Map<String, JsonElement> materialized;

        private Layer(final Map<String, JsonElement> parent, final Map<String, JsonElement> local, final Set<String> removed) {
            this.parent = parent;
            this.local = local;
            this.removed = removed;
            // A plain parent map counts as the base, so the first Layer has depth 1.
            this.depth = parent instanceof Layer layer ? layer.depth + 1 : 1;
        }

        /**
         * Built once: parent entries, minus tombstoned keys, overlaid with local writes.
         */
        private Map<String, JsonElement> materialized() {
            if (this.materialized == null) {
                final Map<String, JsonElement> values = new HashMap<>(this.parent);
                this.removed.forEach(values::remove);
                values.putAll(this.local);
                this.materialized = Collections.unmodifiableMap(values);
            }
            return this.materialized;
        }

        @Override
        public JsonElement get(final Object key) {
            // Once materialized, lookups use the flat map instead of walking the chain.
            return this.materialized != null ? this.materialized.get(key) : this.removed.contains(key) ? null : this.local.containsKey(key) ? this.local.get(key) : this.parent.get(key);
        }

        @Override
        public boolean containsKey(final Object key) {
            return this.materialized != null ? this.materialized.containsKey(key) : !this.removed.contains(key) && (this.local.containsKey(key) || this.parent.containsKey(key));
        }

        @Override
        public int size() {
            return this.materialized().size();
        }

        @Override
        public Set<Entry<String, JsonElement>> entrySet() {
            return this.materialized().entrySet();
        }
    }
}
