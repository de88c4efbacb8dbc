// Stand-in for the protocol library's StorableObject: a value kept on a connection, keyed by its class.
package com.viaversion.viaversion.api.connection;

public interface StorableObject {

    /**
     * Called when the object is removed from its connection.
     */
    default void onRemove() {
    }

}
