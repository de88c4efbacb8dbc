// Stand-in for the game's net.minecraft.server.packs.resources.ResourceMetadata: the sections of a .mcmeta file.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import net.minecraft.server.packs.metadata.MetadataSectionType;

public interface ResourceMetadata {

    /** The section's value; empty when absent, an exception when it does not decode. */
    <T> Optional<T> getSection(MetadataSectionType<T> type);

    static ResourceMetadata fromJsonStream(final InputStream stream) {
        final JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(final MetadataSectionType<T> type) {
                final JsonElement section = json.get(type.name());
                return section == null ? Optional.empty() : Optional.of(type.codec().read(section).getOrThrow());
            }
        };
    }
}
