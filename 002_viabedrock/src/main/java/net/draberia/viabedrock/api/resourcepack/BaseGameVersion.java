/*
 * Represents a Bedrock base game version as three non-negative integers and parses it from text,
 * from vanilla layer names and from pack manifests. `parse` turns dotted text into a version, with
 * "*" standing for `CURRENT`. `vanillaLayer` and `includes` both feed their strings through
 * `parse`, and `includes` then uses `compareTo` to decide whether a pack's minimum engine version
 * is at or below this version. `INVALID` is the all-zero value that `valid` rejects, and
 * `isLowerThan` uses `valid` to guard its ordering.
 */
package net.draberia.viabedrock.api.resourcepack;

import com.viaversion.viaversion.libs.gson.JsonArray;
import com.viaversion.viaversion.libs.gson.JsonElement;
import com.viaversion.viaversion.libs.gson.JsonObject;

import java.util.StringJoiner;

public record BaseGameVersion(
    int major,
    int minor,
    int patch
) implements Comparable<BaseGameVersion> {

    public static final BaseGameVersion CURRENT = BaseGameVersion.parse("1.26.60");

    private static final BaseGameVersion ORIGINAL = new BaseGameVersion(1, 13, 0);

    /**
     * Rejects any negative component, so every instance, including parsed ones, is at least 0.0.0.
     */
    public BaseGameVersion {
        if (major < 0 || minor < 0 || patch < 0) {
            throw new IllegalArgumentException("Negative base game version");
        }
    }

    /**
     * "*" is checked before the null test, so it never reaches the split.
     */
    public static BaseGameVersion parse(final String value) {
        if ("*".equals(value)) {
            return CURRENT;
        }
        if (value == null || value.length() > 64) {
            throw new IllegalArgumentException("Invalid base game version");
        }
        // The -1 limit keeps trailing empty parts, so "1.20." yields an empty part that fails the
        // digit check instead of silently becoming "1.20".
        final String[] parts = value.split("\\.", -1);
        if (parts.length < 2 || parts.length > 4) {
            throw new IllegalArgumentException("Invalid base game version: " + value);
        }
        final int[] result = new int[4];
        for (int i = 0; i < parts.length; i++) {
            if (!parts[i].matches("[0-9]+")) {
                throw new IllegalArgumentException("Invalid base game version: " + value);
            }
            // The digit check admits only ASCII digits, so the one remaining failure is a value
            // beyond int range, which makes parseInt throw a NumberFormatException, itself an
            // IllegalArgumentException.
            result[i] = Integer.parseInt(parts[i]);
        }
        return new BaseGameVersion(result[0], result[1], result[2]);
    }

    /**
     * "vanilla" and "vanilla_base" map to 1.13.0, and "vanilla_1.20.50" parses its suffix to
     * 1.20.50.
     */
    public static BaseGameVersion vanillaLayer(final String path) {
        if (path.equals("vanilla") || path.equals("vanilla_base")) {
            return ORIGINAL;
        }
        if (!path.startsWith("vanilla_")) {
            throw new IllegalArgumentException("Invalid vanilla resource layer: " + path);
        }
        return parse(path.substring("vanilla_".length()));
    }

    public boolean includes(final ResourcePack pack) {
        // Uses "manifest.json" when the pack has it and otherwise falls back to
        // "pack_manifest.json".
        final String manifestPath = pack.content().contains("manifest.json") ? "manifest.json" : "pack_manifest.json";
        final JsonObject header = pack.content().getJson(manifestPath).getAsJsonObject("header");
        final JsonElement minimum = header.get("min_engine_version");
        if (minimum == null) {
            return true;
        }
        final String version;
        // An array such as [1, 20, 0] is joined into "1.20.0" so that it goes through the same
        // parse rules as a string value.
        if (minimum.isJsonArray()) {
            final JsonArray parts = minimum.getAsJsonArray();
            if (parts.size() < 2 || parts.size() > 4) {
                throw new IllegalArgumentException("Invalid vanilla resource version");
            }
            final StringJoiner joiner = new StringJoiner(".");
            for (JsonElement part : parts) {
                joiner.add(part.getAsString());
            }
            version = joiner.toString();
        } else {
            version = minimum.getAsString();
        }
        // The pack is included when its minimum is at or below this version, so a pack needing
        // 1.21.0 is excluded from 1.20.80.
        return parse(version).compareTo(this) <= 0;
    }

    @Override
    public int compareTo(final BaseGameVersion other) {
        // Compares major first, then minor, then patch, so 1.20.0 sorts above 1.19.80 because 20 >
        // 19 decides before the patch is looked at.
        int result = Integer.compare(this.major, other.major);
        if (result == 0) {
            result = Integer.compare(this.minor, other.minor);
        }
        return result != 0 ? result : Integer.compare(this.patch, other.patch);
    }

    /**
     * The unknown version, 0.0.0. It is not valid and is never lower than another version.
     */
    public static final BaseGameVersion INVALID = new BaseGameVersion(0, 0, 0);

    /**
     * Only 0.0.0 is invalid, because any non-zero component makes the version valid.
     */
    public boolean valid() {
        return this.major != 0 || this.minor != 0 || this.patch != 0;
    }

    /**
     * False when either version is invalid.
     */
    public boolean isLowerThan(final BaseGameVersion other) {
        return this.valid() && other.valid() && this.compareTo(other) < 0;
    }

    @Override
    public String toString() {
        return this.major + "." + this.minor + "." + this.patch;
    }

}
