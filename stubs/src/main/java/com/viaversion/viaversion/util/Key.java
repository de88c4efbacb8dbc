// Stand-in for the protocol library's Key: a namespaced identifier ("minecraft" when no namespace is given).
package com.viaversion.viaversion.util;

public record Key(String namespace, String path) {

    public static Key of(final String identifier) {
        final int colon = identifier.indexOf(':');
        return colon < 0 ? new Key("minecraft", identifier) : new Key(identifier.substring(0, colon), identifier.substring(colon + 1));
    }

    public static Key of(final String namespace, final String path) {
        return new Key(namespace, path);
    }

    /**
     * Adds "minecraft:" when the identifier has no namespace.
     */
    public static String namespaced(final String identifier) {
        // An identifier that starts with a colon comes back unchanged here, while ViaVersion's
        // puts "minecraft" before it.
        return identifier.indexOf(':') < 0 ? "minecraft:" + identifier : identifier;
    }

    public static String stripMinecraftNamespace(final String identifier) {
        return identifier.startsWith("minecraft:") ? identifier.substring("minecraft:".length()) : identifier;
    }

    public static String stripNamespace(final String identifier) {
        final int colon = identifier.indexOf(':');
        return colon < 0 ? identifier : identifier.substring(colon + 1);
    }

    @Override
    public String toString() {
        return this.namespace + ':' + this.path;
    }

}
