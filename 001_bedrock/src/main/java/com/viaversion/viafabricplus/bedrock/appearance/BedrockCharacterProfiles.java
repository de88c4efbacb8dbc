/*
 * Loads and saves an account's emote wheel and lists its owned wardrobe items, all through the
 * appearance store in CompletableFuture tasks. load and loadItems treat a missing file as empty,
 * while other read errors fail the future. emoteIds merges the two results into four wheel slots,
 * falling back to the built-in defaults. saveEmotes rewrites only the emotes field of the stored
 * appearance.
 */
package com.viaversion.viafabricplus.bedrock.appearance;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.viaversion.viafabricplus.bedrock.ViaFabricPlusBedrock;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import net.draberia.minecraftauth.bedrock.BedrockAuthManager;

/**
 * An account's character profile (its emote wheel) and wardrobe, kept in the appearance store:
 * the wheel in appearance.json, the owned items in wardrobe/wardrobe.json as [{"type",
 * "packId", "name"}].
 */
public final class BedrockCharacterProfiles {
    /**
     * The built-in emotes the wheel starts with, one per slot: the emote pieces of the bundled
     * assets (wave, clap, point, dance), named by "viafabricplus-bedrock/emote/&lt;name&gt;".
     */
    private static final List<String> DEFAULT_EMOTES = List.of(
            "cd4704c4-0526-3f47-9675-fa32ee22604b",
            "aaa66b74-f708-3975-9b3e-8af99b39deab",
            "2848e8e3-557c-3009-be87-19e5dc1641c2",
            "e6094131-f449-344d-a214-da9e992dcdd9"
    );

    private BedrockCharacterProfiles() {
    }

    public static List<String> defaultEmoteIds() {
        return DEFAULT_EMOTES;
    }

    /**
     * @return the account's stored wheel; an account without a stored appearance has an empty one
     */
    public static CompletableFuture<Wardrobe> load(final BedrockAuthManager account) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                final String id = BedrockAppearanceStore.accountId(account);
                return new Wardrobe(ViaFabricPlusBedrock.impl().appearances().load(id).emotes());
            } catch (final NoSuchFileException missing) {
                return new Wardrobe(List.of());
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        });
    }

    /**
     * @return the account's owned items of the category; none without a wardrobe
     */
    public static CompletableFuture<List<WardrobeItem>> loadItems(final BedrockAuthManager account, final Category category) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // A missing wardrobe.json surfaces as NoSuchFileException and yields no items.
                final JsonObject wardrobe = BedrockAppearanceStore.json(wardrobe(account), "wardrobe.json");
                final List<WardrobeItem> items = new ArrayList<>();
                // A malformed item, such as one without type or packId, or a file without an items
                // array, raises a RuntimeException that is caught below and fails the future.
                for (final JsonElement element : wardrobe.getAsJsonArray("items")) {
                    final JsonObject item = element.getAsJsonObject();
                    final WardrobeItem read = new WardrobeItem(item.get("type").getAsString(), item.get("packId").getAsString(),
                            item.has("name") ? item.get("name").getAsString() : "");
                    // Items of other types are dropped, and the result is returned as an
                    // unmodifiable list.
                    if (read.type().equals(category.type)) items.add(read);
                }
                return List.copyOf(items);
            } catch (final NoSuchFileException missing) {
                return List.of();
            } catch (final IOException | RuntimeException invalid) {
                throw new CompletionException(invalid);
            }
        });
    }

    static Path wardrobe(final BedrockAuthManager account) throws IOException {
        // The wardrobe folder sits inside the account's appearance folder, and BedrockEmotes reads
        // pack archives from it.
        return ViaFabricPlusBedrock.impl().appearances().account(BedrockAppearanceStore.accountId(account)).resolve("wardrobe");
    }

    /**
     * The four wheel slots: a stored slot stays when it is a built-in emote or an owned one,
     * every other slot gets its default emote.
     */
    public static List<String> emoteIds(final Wardrobe wardrobe, final List<WardrobeItem> items) {
        final List<String> wheel = new ArrayList<>(DEFAULT_EMOTES);
        // Only the first four stored slots count, and a shorter list leaves the remaining slots at
        // their defaults. Example: stored [a, b], where a is owned and b is neither built in nor
        // owned, gives [a, default 2, default 3, default 4].
        for (int slot = 0; slot < Math.min(4, wardrobe.emotes().size()); slot++) {
            final String id = wardrobe.emotes().get(slot);
            // Both checks use only the part of the id before the first '/', and both ignore case.
            if (BedrockEmotes.isBuiltin(id.split("/", 2)[0]) || items.stream().anyMatch(item -> item.matches(id))) wheel.set(slot, id);
        }
        return List.copyOf(wheel);
    }

    /**
     * Stores a new emote wheel in the account's appearance.json; an account without a stored
     * appearance cannot keep one.
     */
    public static CompletableFuture<Void> saveEmotes(final BedrockAuthManager account, final List<String> emotes) {
        return CompletableFuture.runAsync(() -> {
            try {
                final Path folder = ViaFabricPlusBedrock.impl().appearances().account(BedrockAppearanceStore.accountId(account));
                // The existing appearance is read and only its emotes field is replaced, so the
                // other stored fields survive.
                final JsonObject stored = BedrockAppearanceStore.json(folder, "appearance.json");
                final JsonArray wheel = new JsonArray();
                emotes.forEach(wheel::add);
                stored.add("emotes", wheel);
                // The new content is written to a temporary file in the same folder and then moved
                // over appearance.json. The old file is therefore replaced only after the new
                // content is fully written.
                final Path temporary = Files.createTempFile(folder, "appearance", ".tmp");
                Files.writeString(temporary, stored.toString());
                Files.move(temporary, folder.resolve("appearance.json"), StandardCopyOption.REPLACE_EXISTING);
            } catch (final IOException invalid) {
                throw new CompletionException(invalid);
            }
        });
    }

    public enum Category {
        /**
         * The type string is compared exactly with each item's type field.
         */
        EMOTES("persona_emote");

        private final String type;

        Category(final String type) {
            this.type = type;
        }
    }

    /**
     * The emote wheel of a character profile.
     */
    public record Wardrobe(List<String> emotes) {
    }

    public record WardrobeItem(String type, String packId, String name) {
        /**
         * Wheel ids may carry a suffix after '/'; only the part before it names the pack.
         */
        public boolean matches(final String id) {
            return this.packId.equalsIgnoreCase(id.split("/", 2)[0]);
        }
    }
}
