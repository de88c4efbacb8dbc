// Stand-in for the protocol library's EntityType: a Java entity type within its parent hierarchy.
package com.viaversion.viaversion.api.minecraft.entities;

public interface EntityType {

    /**
     * The registry id, or -1 for abstract types.
     */
    int getId();

    /**
     * The namespaced identifier, or null for abstract types.
     */
    String identifier();

    EntityType getParent();

    boolean isAbstractType();

    default boolean is(final EntityType type) {
        return this == type;
    }

    default boolean isOrHasParent(final EntityType type) {
        for (EntityType current = this; current != null; current = current.getParent()) {
            if (current == type) return true;
        }
        return false;
    }

}
