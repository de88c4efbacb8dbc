/*
 * Checks how built-in packs are loaded and placed in the ResourcePackStorage stack, and that a
 * malformed image bundle or a built-in holding unsupported files is refused.
 */
package net.draberia.viabedrock.protocol.provider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.draberia.viabedrock.api.resourcepack.BaseGameVersion;
import net.draberia.viabedrock.api.resourcepack.ResourcePack;
import net.draberia.viabedrock.api.resourcepack.content.InMemoryContent;
import net.draberia.viabedrock.protocol.storage.ResourcePackStorage;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class BuiltinResourcePackProviderTest {

    /**
     * Builds a minimal pack in memory. Each call returns a new ResourcePack with identical
     * content, so two calls stand for one pack listed twice.
     */
    private static ResourcePack serverPack() {
        final InMemoryContent content = new InMemoryContent();
        content.putString("manifest.json", "{\"header\": {\"uuid\": \"a\"}} // server pack");
        return new ResourcePack(content);
    }

    @Test
    void bundledImagesSitBelowTheServerPacks() throws Exception {
        // Loading with a null first argument still yields exactly one built-in pack, and it
        // contains the missing texture image.
        final List<ResourcePack> builtins = new BuiltinResourcePackProvider().load(null, BaseGameVersion.CURRENT);
        assertEquals(1, builtins.size());
        assertNotNull(builtins.getFirst().content().getShortnameImage("textures/misc/missing_texture").getImage());

        final ResourcePack server = serverPack();
        // A pack listed twice stands once, at its topmost place.
        final ResourcePackStorage storage = new ResourcePackStorage(List.of(server, serverPack()), builtins);
        final List<ResourcePack> bottomToTop = new ArrayList<>(storage.getPackStackBottomToTop());
        // Built-ins form the bottom of the stack and the first-listed server pack the top. The
        // filter shows that only that one object counts as a server pack.
        assertSame(builtins.getFirst(), bottomToTop.getFirst());
        assertSame(server, bottomToTop.getLast());
        assertEquals(List.of(server), storage.getPackStackTopToBottom().stream().filter(storage::isServerPack).toList());
    }

    @Test
    void unlistedBundleEntriesAndForeignBuiltinFilesAreRejected() throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (final ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("manifest.json"));
            zip.write("{\"format\": 1, \"version\": \"1.26.60.0\", \"packs\": [\"vanilla\"], \"files\": []}".getBytes(StandardCharsets.UTF_8));
            zip.putNextEntry(new ZipEntry("library/vanilla/textures/a.png"));
            zip.write(1);
        }
        // The manifest lists no files but the zip holds a texture under library/vanilla, so
        // reading fails with an IOException.
        assertThrows(IOException.class, () -> BundledImagePacks.read(new ByteArrayInputStream(bytes.toByteArray()), "1.26.60"));

        final InMemoryContent builtin = new InMemoryContent();
        builtin.putString("manifest.json", "{\"header\": {}}");
        builtin.putString("sounds/a.ogg", "sound");
        // A built-in that holds a sound file is refused as soon as the storage is built.
        assertThrows(IllegalArgumentException.class, () -> new ResourcePackStorage(List.of(), List.of(new ResourcePack(builtin))));
    }

}
