/*
 * Holds per-control UI state (visibility, bound values and `once` values) so it can be carried
 * between renders and saved as JSON. Controls are keyed by identifier string, and the number of
 * controls is capped. `resizeCollection` records each collection's size; when a collection shrinks
 * or is seen for the first time, it removes controls whose identifiers point at indexes past the
 * new end. `toJson` and `fromJson` convert to and from a snapshot object keyed by identifier.
 */
package net.draberia.viabedrock.api.resourcepack.ui;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiRetainedBindings {
    static final int MAX_CONTROLS = 4096;
    static final int MAX_VALUES = 256;

    private final Map<String, Control> controls = new HashMap<>();
    private final Map<CollectionKey, Integer> collectionSizes = new HashMap<>();

    Control get(final String key) {
        return controls.get(key);
    }

    void put(final String key, final Control control) {
        // When the map is full, new identifiers are dropped without notice, while existing ones
        // can still be replaced.
        if (controls.size() >= MAX_CONTROLS && !controls.containsKey(key)) return;
        controls.put(key, control);
    }

    void resizeCollection(final String path, final String collection, final UiBindings.Scope parent, final String factorySuffix, final int size) {
        final CollectionKey key = new CollectionKey(path, collection, parent, factorySuffix);
        final Integer previous = collectionSizes.get(key);
        // A new key is recorded only while there is room, but the pruning below runs either way.
        if (collectionSizes.size() < MAX_CONTROLS || previous != null) collectionSizes.put(key, size);
        // Pruning is skipped only when the collection grew or kept its size. On the first call
        // `previous` is null, so pruning still runs.
        if (controls.isEmpty() || previous != null && previous <= size) return;
        final String factoryPrefix = path + "/";
        // The pattern matches the text form of the index scope, with the collection and the parent
        // quoted literally, and captures the index digits.
        final Pattern marker = Pattern.compile(Pattern.quote("Scope[collection=" + collection + ", index=")
                + "([0-9]+)" + Pattern.quote(", parent=" + parent + "]"));
        controls.keySet().removeIf(identifier -> {
            if (!identifier.startsWith(factoryPrefix)) return false;
            final Matcher matcher = marker.matcher(identifier);
            while (matcher.find()) {
                int end = matcher.end();
                while (end < identifier.length() && identifier.charAt(end) == ']') end++;
                if (!identifier.substring(end).equals(factorySuffix)) continue;
                try {
                    // An index too large for an int fails to parse, and that identifier is kept.
                    return Integer.parseInt(matcher.group(1)) >= size;
                } catch (NumberFormatException malformed) {
                    return false;
                }
            }
            return false;
        });
    }

    public JsonObject toJson() {
        final JsonObject result = new JsonObject();
        // Keys are sorted at every level so the same state always produces the same JSON.
        controls.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            final JsonObject control = new JsonObject();
            control.addProperty("visible", entry.getValue().visible());
            final JsonObject values = new JsonObject();
            entry.getValue().values().entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(value -> values.add(value.getKey(), value.getValue().deepCopy()));
            control.add("values", values);
            final JsonObject once = new JsonObject();
            entry.getValue().once().entrySet().stream().sorted(Map.Entry.comparingByKey())
                    .forEach(value -> once.add(value.getKey(), value.getValue().deepCopy()));
            control.add("once", once);
            result.add(entry.getKey(), control);
        });
        return result;
    }

    public static UiRetainedBindings fromJson(final JsonObject snapshot) {
        // Checking the size up front enforces the cap, because the loop below writes to `controls`
        // directly instead of going through `put`.
        if (snapshot.size() > MAX_CONTROLS) throw new IllegalArgumentException("Too many retained UI controls");
        final UiRetainedBindings result = new UiRetainedBindings();
        for (final Map.Entry<String, JsonElement> entry : snapshot.entrySet()) {
            // A control that is not an object, or that lacks `values` or `visible`, fails with a
            // runtime exception; only `once` may be absent.
            final JsonObject control = entry.getValue().getAsJsonObject();
            final Map<String, JsonElement> values = new HashMap<>();
            control.getAsJsonObject("values").entrySet().forEach(value -> values.put(value.getKey(), value.getValue().deepCopy()));
            final Map<String, JsonElement> once = new HashMap<>();
            final JsonObject evaluated = control.has("once") ? control.getAsJsonObject("once") : new JsonObject();
            if (values.size() > MAX_VALUES || evaluated.size() > MAX_VALUES) {
                throw new IllegalArgumentException("Too many retained UI values");
            }
            evaluated.entrySet().forEach(value -> once.put(value.getKey(), value.getValue().deepCopy()));
            result.controls.put(entry.getKey(), new Control(control.getAsJsonPrimitive("visible").getAsBoolean(), values, once));
        }
        return result;
    }

    record Control(boolean visible, Map<String, JsonElement> values, Map<String, JsonElement> once) {
        Control {
            // `Map.copyOf` makes both maps immutable and rejects Java null keys or values. A JSON
            // null is stored as a JsonNull element, so it is accepted.
            values = Map.copyOf(values);
            once = Map.copyOf(once);
        }

        static Control created() {
            return new Control(false, new HashMap<>(), new HashMap<>());
        }
    }

    private record CollectionKey(String path, String collection, UiBindings.Scope parent, String factorySuffix) {
    }
}
