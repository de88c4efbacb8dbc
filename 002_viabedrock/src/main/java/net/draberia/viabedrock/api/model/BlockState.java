/*
 * Models a block state as an identifier plus an ordered, read-only property map, read from and
 * printed to the bracketed text form; withProperty and withProperties build new instances rather
 * than changing this one.
 */
package net.draberia.viabedrock.api.model;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

/**
 * A block state value: a namespaced identifier and its properties. Two states are equal when both
 * parts are equal, whatever the subclass and the property order.
 */
public class BlockState {

    private final String namespacedIdentifier;
    private final Map<String, String> properties;

    public BlockState(final String namespacedIdentifier, final Map<String, String> properties) {
        this.namespacedIdentifier = Objects.requireNonNull(namespacedIdentifier);
        // Insertion order is kept, so toBlockStateString and properties() iterate as given.
        this.properties = Collections.unmodifiableMap(new LinkedHashMap<>(properties));
    }

    /**
     * Parses "namespace:name[key=value,...]". A missing namespace means "minecraft"; the brackets
     * are optional. For example "stone_slab[minecraft:vertical_half=top]" has the identifier
     * "minecraft:stone_slab" and one property.
     */
    public static BlockState fromString(final String value) {
        // Only the first '[' splits the identifier from the properties; without one, the whole
        // text is the identifier.
        final int open = value.indexOf('[');
        String identifier = open < 0 ? value : value.substring(0, open);
        // The namespace is added before the brackets are checked, so "stone" gives
        // "minecraft:stone" while "a:b" is kept as it is.
        if (!identifier.contains(":")) identifier = "minecraft:" + identifier;
        final Map<String, String> properties = new LinkedHashMap<>();
        if (open >= 0) {
            if (!value.endsWith("]")) throw new IllegalArgumentException("Invalid block state: " + value);
            // An empty body such as "stone[]" yields no properties.
            final String body = value.substring(open + 1, value.length() - 1);
            for (final String entry : body.isEmpty() ? new String[0] : body.split(",")) {
                final int separator = entry.indexOf('=');
                // A missing '=' or an empty key (separator at 0) fails, and so does a repeated
                // key, caught when put returns the earlier value; keys and values are trimmed, so
                // "a = b" gives key "a" and value "b".
                if (separator <= 0 || properties.put(entry.substring(0, separator).trim(), entry.substring(separator + 1).trim()) != null) {
                    throw new IllegalArgumentException("Invalid block state: " + value);
                }
            }
        }
        return new BlockState(identifier, properties);
    }

    public String namespacedIdentifier() {
        return this.namespacedIdentifier;
    }

    public Map<String, String> properties() {
        return this.properties;
    }

    /**
     * The form fromString reads; the brackets are left out when there are no properties.
     */
    public String toBlockStateString() {
        if (this.properties.isEmpty()) return this.namespacedIdentifier;
        final StringJoiner joiner = new StringJoiner(",", this.namespacedIdentifier + "[", "]");
        this.properties.forEach((key, value) -> joiner.add(key + "=" + value));
        return joiner.toString();
    }

    @Override
    public final boolean equals(final Object other) {
        // Map equality ignores order and holds through the unmodifiable wrapper, so "x[a=1,b=2]"
        // equals "x[b=2,a=1]"; making the method final stops subclasses from changing this.
        return other instanceof BlockState state && this.namespacedIdentifier.equals(state.namespacedIdentifier) && this.properties.equals(state.properties);
    }

    @Override
    public final int hashCode() {
        // Built from the same two parts as equals, so equal states hash alike.
        return 31 * this.namespacedIdentifier.hashCode() + this.properties.hashCode();
    }

    @Override
    public String toString() {
        return this.toBlockStateString();
    }

    /**
     * The identifier without its namespace, such as "oak_fence".
     */
    public String identifier() {
        // indexOf gives -1 when there is no colon, so then the whole identifier comes back.
        return this.namespacedIdentifier.substring(this.namespacedIdentifier.indexOf(':') + 1);
    }

    public BlockState withProperty(final String key, final String value) {
        return this.withProperties(Map.of(key, value));
    }

    /**
     * A state with the given properties set, the others kept.
     */
    public BlockState withProperties(final Map<String, String> properties) {
        // Existing keys keep their position but take the new value, and new keys go at the end;
        // the result is always a plain BlockState, so a BedrockBlockState's tag is not carried
        // over.
        final Map<String, String> merged = new LinkedHashMap<>(this.properties);
        merged.putAll(properties);
        return new BlockState(this.namespacedIdentifier, merged);
    }
}
