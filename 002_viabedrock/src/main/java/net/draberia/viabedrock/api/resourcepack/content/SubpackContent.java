/*
 * Presents one resource pack as if a chosen subpack's files were merged into its root. Reads check
 * pending writes first, then the subpack directory, then the base pack, and everything under
 * subpacks/ is hidden. Writes are kept in a separate map and only combined with the source pack
 * when source() is called, which places them inside the selected subpack directory.
 */
package net.draberia.viabedrock.api.resourcepack.content;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Content view for one selected Bedrock subpack.
 */
public final class SubpackContent extends Content {

    private static final String SUBPACKS_PATH = "subpacks/";

    private final Content source;
    private final String selectedPrefix;
    private final Map<String, byte[]> changes = new ConcurrentHashMap<>();

    public SubpackContent(final Content source, final String selectedSubpack) {
        this.source = source;
        // An empty name means no subpack: selectedPrefix stays null, and only base files and
        // changes are visible.
        this.selectedPrefix = selectedSubpack.isEmpty() ? null : SUBPACKS_PATH + selectedSubpack + "/";
    }

    public Content source() {
        if (this.changes.isEmpty()) {
            return this.source;
        }
        final InMemoryContent result = new InMemoryContent();
        result.putAll(this.source);
        // Changes land under the subpack prefix, so "textures/a.png" becomes
        // "subpacks/high/textures/a.png" and overrides the same file it shadowed in this view.
        this.changes.forEach((path, data) -> result.put((this.selectedPrefix == null ? "" : this.selectedPrefix) + path, data));
        return result;
    }

    public String selectedSubpack() {
        // Reverses the prefix built in the constructor, so "subpacks/high/" gives "high".
        return this.selectedPrefix == null
            ? ""
            : this.selectedPrefix.substring(SUBPACKS_PATH.length(), this.selectedPrefix.length() - 1);
    }

    @Override
    public List<String> getFilesShallow(final String path, final String extension) {
        // Keeps only files with no further slash past the first path.length() characters.
        return this.getFilesDeep(path, extension).stream().filter(file -> !file.substring(path.length()).contains("/")).toList();
    }

    @Override
    public List<String> getFilesDeep(final String path, final String extension) {
        // The linked set removes paths present in several layers and keeps first-seen order: base
        // files, then subpack files, then changed files.
        final LinkedHashSet<String> files = new LinkedHashSet<>();
        for (final String file : this.source.getFilesDeep(path, extension)) {
            if (!file.startsWith(SUBPACKS_PATH)) {
                files.add(file);
            }
        }
        if (this.selectedPrefix != null) {
            for (final String file : this.source.getFilesDeep(this.selectedPrefix + path, extension)) {
                // Strips the prefix so subpack files appear at root;
                // "subpacks/high/textures/a.png" is listed as "textures/a.png".
                files.add(file.substring(this.selectedPrefix.length()));
            }
        }
        for (final String file : this.changes.keySet()) {
            if (file.startsWith(path) && file.endsWith(extension)) {
                files.add(file);
            }
        }
        return new ArrayList<>(files);
    }

    @Override
    public boolean contains(final String path) {
        if (path.startsWith(SUBPACKS_PATH)) {
            return false;
        }
        return this.changes.containsKey(path)
            || this.selectedPrefix != null && this.source.contains(this.selectedPrefix + path)
            || this.source.contains(path);
    }

    @Override
    public byte[] get(final String path) {
        if (path.startsWith(SUBPACKS_PATH)) {
            return null;
        }
        final byte[] changed = this.changes.get(path);
        if (changed != null) {
            return changed;
        }
        if (this.selectedPrefix != null) {
            final byte[] selected = this.source.get(this.selectedPrefix + path);
            if (selected != null) {
                return selected;
            }
        }
        return this.source.get(path);
    }

    @Override
    protected boolean putBytes(final String path, final byte[] data) {
        if (path.startsWith(SUBPACKS_PATH)) {
            throw new IllegalArgumentException("Cannot write to a subpack path through the selected pack view: " + path);
        }
        // Reports whether the path was already visible through any layer before this write.
        final boolean existed = this.contains(path);
        this.changes.put(path, data);
        return existed;
    }

}
