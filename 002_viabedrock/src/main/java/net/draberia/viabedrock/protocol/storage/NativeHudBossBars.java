/*
 * Keeps Bedrock boss bars in insertion order and works out which ones must be shown, hidden or
 * renamed on the Java side when a native HUD decides visibility. The visibility function receives
 * the bar names in that order and its results are matched by index. Each bar remembers the name
 * last shown on Java, which present compares against and then overwrites. A separate root id
 * records which native root was sent last.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class NativeHudBossBars implements StorableObject {
    /**
     * Insertion order is what lines up the visibility results with the bars in present.
     */
    private final Map<Long, Bar> bars = new LinkedHashMap<>();
    private String sentRoot;

    public boolean add(final long uniqueId, final String name, final float progress, final int color, final int overlay) {
        // A duplicate id keeps the existing bar untouched and returns false.
        return this.bars.putIfAbsent(uniqueId, new Bar(uniqueId, name, progress, color, overlay)) == null;
    }

    public Bar get(final long uniqueId) {
        return this.bars.get(uniqueId);
    }

    public Bar remove(final long uniqueId) {
        return this.bars.remove(uniqueId);
    }

    public List<Bar> bars() {
        // An immutable copy, so callers cannot change the map through it.
        return List.copyOf(this.bars.values());
    }

    public List<String> names() {
        return this.bars.values().stream().map(bar -> bar.name).toList();
    }

    /**
     * Applies the visibility results to the ordered bars and returns the bars whose Java presentation changed.
     * Without a native HUD every bar is shown.
     */
    public List<Change> present(final boolean nativeAvailable,
            final Function<List<String>, List<Boolean>> visibility) {
        final List<Bar> snapshot = this.bars();
        // Without a native HUD the visibility function is not called, and the empty result leaves
        // every bar shown.
        final List<Boolean> results = nativeAvailable ? visibility.apply(this.names()) : List.of();
        final List<Change> changes = new ArrayList<>();
        for (int i = 0; i < snapshot.size(); i++) {
            final Bar bar = snapshot.get(i);
            // Bars beyond the returned visibility list stay visible.
            final boolean shown = i >= results.size() || results.get(i);
            final String current = bar.javaName;
            // A change is reported when visibility flips or a shown bar's name differs from the
            // one Java last showed; e.g. a bar shown as "A" and renamed to "B" yields a change
            // with previousName "A" that is neither added nor removed.
            if (shown != (current != null) || shown && !bar.name.equals(current)) {
                changes.add(new Change(bar, shown, current));
            }
            bar.javaName = shown ? bar.name : null;
        }
        return changes;
    }

    public boolean rootSent() {
        return this.sentRoot != null;
    }

    public boolean retainRoot(final String rootId) {
        // Returns true only when the id differs from the last retained one, so the same root is
        // not sent twice in a row.
        if (rootId.equals(this.sentRoot)) {
            return false;
        }
        this.sentRoot = rootId;
        return true;
    }

    public record Change(Bar bar, boolean show, String previousName) {
        public boolean added() {
            return this.show && this.previousName == null;
        }

        public boolean removed() {
            return !this.show && this.previousName != null;
        }
    }

    public static final class Bar {
        private final long uniqueId;
        private String name;
        private float progress;
        private int color;
        private int overlay;
        /**
         * Name last shown on Java, or null while hidden; only present sets it.
         */
        private String javaName;

        private Bar(final long uniqueId, final String name, final float progress, final int color, final int overlay) {
            this.uniqueId = uniqueId;
            this.name = name;
            this.progress = progress;
            this.color = color;
            this.overlay = overlay;
        }

        public long uniqueId() {
            return this.uniqueId;
        }

        public String name() {
            return this.name;
        }

        public float progress() {
            return this.progress;
        }

        public int color() {
            return this.color;
        }

        public int overlay() {
            return this.overlay;
        }

        public boolean javaVisible() {
            return this.javaName != null;
        }

        public void setName(final String name) {
            this.name = name;
        }

        public void setProgress(final float progress) {
            this.progress = progress;
        }

        public void setStyle(final int color, final int overlay) {
            this.color = color;
            this.overlay = overlay;
        }
    }
}
