/*
 * Stand-in for the Identifier of mcstructs' core module (namespace:path), which the served mcstructs
 * text jar calls and no registry serves. Relocated with the text jar into com.viaversion.viaversion.libs.mcstructs.
 */
package net.lenni0451.mcstructs.core;

import java.util.Objects;

/**
 * Parses "namespace:path" at its first colon, using "minecraft" when there is no colon or nothing
 * before it, so "stone" and ":stone" both give minecraft:stone; equality compares both parts.
 */
public final class Identifier {

    public static final String DEFAULT_NAMESPACE = "minecraft";

    private final String namespace;
    private final String path;

    private Identifier(final String namespace, final String path) {
        this.namespace = namespace;
        this.path = path;
    }

    public static Identifier of(final String value) {
        final int colon = value.indexOf(':');
        return colon < 0 ? new Identifier(DEFAULT_NAMESPACE, value) : new Identifier(colon == 0 ? DEFAULT_NAMESPACE : value.substring(0, colon), value.substring(colon + 1));
    }

    public static Identifier defaultNamespace(final String path) {
        return new Identifier(DEFAULT_NAMESPACE, path);
    }

    public static String stripDefaultNamespace(final Identifier identifier) {
        return DEFAULT_NAMESPACE.equals(identifier.namespace) ? identifier.path : identifier.get();
    }

    public String get() {
        return this.namespace + ":" + this.path;
    }

    public boolean equals(final String namespace, final String path) {
        return this.namespace.equals(namespace) && this.path.equals(path);
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Identifier other && this.namespace.equals(other.namespace) && this.path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.namespace, this.path);
    }

    @Override
    public String toString() {
        return this.get();
    }
}
