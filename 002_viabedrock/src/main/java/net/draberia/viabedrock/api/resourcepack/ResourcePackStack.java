/*
 * Removes duplicates from a top-to-bottom pack list. A pack is kept only where it first appears,
 * judged by instance and by the header uuid in its manifest. Manifest reading is best-effort: any
 * failure counts as no uuid.
 */
package net.draberia.viabedrock.api.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class ResourcePackStack {

    private ResourcePackStack() {
    }

    /**
     * Keeps the given top-to-bottom order, and a pack listed twice (the same instance, or the same
     * header uuid in its manifest) only at its topmost place. Packs without a readable uuid are
     * all kept.
     */
    public static List<ResourcePack> orderTopToBottom(final List<ResourcePack> topToBottom) {
        final List<ResourcePack> result = new ArrayList<>();
        // Pack instances and uuid strings share one set; packs match by identity.
        final Set<Object> seen = new HashSet<>();
        for (final ResourcePack pack : topToBottom) {
            final String uuid = uuid(pack);
            // A repeated instance is skipped before its uuid is added. With A and B both carrying
            // uuid u, A is kept and B is dropped.
            if (seen.add(pack) && (uuid == null || seen.add(uuid))) result.add(pack);
        }
        // The caller gets an unmodifiable copy.
        return List.copyOf(result);
    }

    private static String uuid(final ResourcePack pack) {
        try {
            // Prefers manifest.json and falls back to pack_manifest.json.
            final String path = pack.content().contains("manifest.json") ? "manifest.json" : "pack_manifest.json";
            final JsonObject manifest = pack.content().getJson(path);
            final JsonElement uuid = manifest == null || !manifest.has("header") ? null : manifest.getAsJsonObject("header").get("uuid");
            return uuid == null || !uuid.isJsonPrimitive() ? null : uuid.getAsString();
        } catch (final RuntimeException unreadable) {
            return null;
        }
    }

}
