// Stand-in for the game's net.minecraft.resources.Identifier: a namespaced id such as "viabedrock:fog".
package net.minecraft.resources;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

public final class Identifier {

    public static final Codec<Identifier> CODEC = json -> {
        if (json == null || !json.isJsonPrimitive() || !json.getAsJsonPrimitive().isString()) {
            return DataResult.error("Not a string: " + json);
        }
        final Identifier id = tryParse(json.getAsString());
        return id == null ? DataResult.error("Not a valid identifier: " + json.getAsString()) : DataResult.success(id);
    };

    private final String namespace;
    private final String path;

    private Identifier(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier fromNamespaceAndPath(final String namespace, final String path) {
        if (!valid(namespace, false) || !valid(path, true)) {
            // This stub throws IllegalArgumentException, while the game throws its own exception
            // class. A catch written for the game's type will not catch this one.
            throw new IllegalArgumentException("Non [a-z0-9_.-] character in identifier: " + namespace + ":" + path);
        }
        return new Identifier(namespace, path);
    }

    /** Parses "namespace:path"; without a colon the namespace is "minecraft". Throws on invalid characters. */
    public static Identifier parse(final String id) {
        final int colon = id.indexOf(':');
        return colon < 0 ? fromNamespaceAndPath("minecraft", id)
            : fromNamespaceAndPath(colon == 0 ? "minecraft" : id.substring(0, colon), id.substring(colon + 1));
    }

    /** Like {@link #parse} but returns null for an invalid id. */
    public static Identifier tryParse(final String id) {
        try {
            return parse(id);
        } catch (final IllegalArgumentException invalid) {
            return null;
        }
    }

    private static boolean valid(final String part, final boolean path) {
        for (int i = 0; i < part.length(); i++) {
            final char c = part.charAt(i);
            if (!(c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || path && c == '/')) {
                return false;
            }
        }
        return true;
    }

    public String getNamespace() {
        return this.namespace;
    }

    public String getPath() {
        return this.path;
    }

    public Identifier withPrefix(final String prefix) {
        return fromNamespaceAndPath(this.namespace, prefix + this.path);
    }

    public Identifier withSuffix(final String suffix) {
        return fromNamespaceAndPath(this.namespace, this.path + suffix);
    }

    @Override
    public boolean equals(final Object other) {
        return other instanceof Identifier id && id.namespace.equals(this.namespace) && id.path.equals(this.path);
    }

    @Override
    public int hashCode() {
        return 31 * this.namespace.hashCode() + this.path.hashCode();
    }

    @Override
    public String toString() {
        return this.namespace + ":" + this.path;
    }
}
