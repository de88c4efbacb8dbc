/*
 * Stores a pack's files in a concurrent map from path to bytes. It implements the four storage
 * methods, and every typed reader and writer comes from Content.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Content held in a map. Stored arrays are kept as given, not copied.
 */
public class InMemoryContent extends Content {

    /**
     * A ConcurrentHashMap rejects null keys and values, so put with a null path or null data
     * throws NullPointerException.
     */
    protected final Map<String, byte[]> content = new ConcurrentHashMap<>();

    @Override
    public boolean contains(final String path) {
        return this.content.containsKey(path);
    }

    @Override
    public byte[] get(final String path) {
        return this.content.get(path);
    }

    @Override
    public List<String> getFilesDeep(final String path, final String extension) {
        // Plain prefix and suffix tests on the full path, sorted by path; "" and "" list every
        // file.
        return this.content.keySet().stream().filter(file -> file.startsWith(path) && file.endsWith(extension)).sorted().toList();
    }

    @Override
    protected boolean putBytes(final String path, final byte[] data) {
        // A previous value means the path existed, which gives the true result.
        return this.content.put(path, data) != null;
    }

    public int size() {
        return this.content.size();
    }

}
