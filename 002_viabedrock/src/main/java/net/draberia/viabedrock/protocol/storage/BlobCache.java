/*
 * Keeps server-sent blobs by id and copies the array both when storing and when reading, so no
 * caller can change a stored payload. Storing an id again replaces the old payload, and an unknown
 * id reads as null.
 */
package net.draberia.viabedrock.protocol.storage;

import com.viaversion.viaversion.api.connection.StorableObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Client blob cache: payloads the server sent by hash, kept for the chunk data that refers to them.
 */
public final class BlobCache implements StorableObject {

    private final Map<Long, byte[]> blobs = new HashMap<>();

    public void addBlob(final long id, final byte[] data) {
        this.blobs.put(id, data.clone());
    }

    public byte[] getBlob(final long id) {
        final byte[] data = this.blobs.get(id);
        return data == null ? null : data.clone();
    }

}
